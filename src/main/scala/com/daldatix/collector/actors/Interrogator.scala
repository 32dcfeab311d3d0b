/*
 * Spawns an interrogator actor that runs a full interrogation of one device. create builds a
 * DeviceInfo whose tags hold the IP address and, when an HTTPS connection detail carries an ApiKey
 * credential, that key. It keys the connection details by protocol, and passes these with the
 * knowledge base's commands and the factory's shared measurers, recorder and insights logger to
 * Interrogator.props.
 */
package com.daldatix.collector.actors

import akka.actor.{ActorRef, ActorRefFactory}
import com.daldatix.apidata.collector.clients.ApiKey
import com.daldatix.apidata.device.{DeviceInfo, DeviceParameter}
import com.daldatix.collector.actors.interrogation.FullInterrogation
import com.daldatix.commands.GlobalVariablesNames
import com.daldatix.commands.connectors.http.HttpActor.HttpsConnectionDetails
import com.daldatix.commands.connectors.messages.ConnectionDetails
import com.daldatix.commands.connectors.{ConnectorProtocol, ConnectorRef}
import com.daldatix.commands.knowledge.KnowledgeBase
import com.daldatix.commands.recording.CommandRecorder
import com.daldatix.utils.common.insight.InsightsLogger
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

class InterrogatorFactory(
	knowledgeBase: KnowledgeBase,
	commandsMeasurer: MetricMeasurer,
	recorder: Option[CommandRecorder],
	insightsLogger: Option[InsightsLogger],
	metricMeasurer: MetricMeasurer) {

	/**
	 * If two connection details share a protocol, toMap keeps only one of them in the protocol
	 * map.
	 */
	def create(
		deviceId: String,
		deviceName: String,
		deviceIpAddress: String,
		deviceParameters: Map[String, DeviceParameter[_]],
		connectors: Map[ConnectorProtocol, ConnectorRef],
		connectionDetails: Set[ConnectionDetails])(context: ActorRefFactory): ActorRef = {

		// pull the API key from the connection details. Specifically the HTTPS + API Key deets
		val specialTags: Map[String, String] = connectionDetails.collectFirst {
			// Only the first HttpsConnectionDetails met in the set is examined. If it holds no
			// ApiKey the inner result is None, so no key tag is added even when another HTTPS
			// detail has one.
			case connDetailsHttps: HttpsConnectionDetails =>
				connDetailsHttps.credentials.collectFirst {
					case apiKey: ApiKey => GlobalVariablesNames.API_KEY_TAG -> apiKey.key
				}
		}.flatten.toMap

		// make a map of the connection details based on their connector protocol
		val mappedConnectionDetails = connectionDetails.map(details => (details.protocol -> details)).toMap

		// create device
		val device = DeviceInfo(deviceId, deviceName, deviceIpAddress, deviceParameters, Map(GlobalVariablesNames.IP_ADDR_TAG -> deviceIpAddress) ++ specialTags)

		// let's create our actor
		val props = Interrogator.props(
			FullInterrogation,
			connectedDevice = device,
			commands = knowledgeBase.getCommands(),
			protocolToConnector = connectors,
			connectionDetails = mappedConnectionDetails,
			parentMeasurer = commandsMeasurer,
			recorder = recorder,
			insightsLogger = insightsLogger)(metricMeasurer)

		// The actor is unnamed, so Akka generates a name and repeated calls for one device never
		// collide.
		context.actorOf(props)
	}
}
