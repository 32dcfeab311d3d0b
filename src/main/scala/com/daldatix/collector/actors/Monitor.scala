/*
 * Spawns monitor actors for devices. The factory computes a per-command size limit from the JVM
 * max heap once and holds one ResourceUtilizationCheckerBuilder. create selects monitoring
 * commands for the device's tags and resource flag, and builds a utilization checker reporting to
 * the given callback. It then starts a Monitor with these and the shared reporter, measurers,
 * recorder and insights logger.
 */
package com.daldatix.collector.actors

import java.util.UUID

import akka.actor.{ActorRef, ActorRefFactory}
import com.daldatix.apidata.device.{DeviceInfo, DeviceParameter}
import com.daldatix.commands.connectors.{ConnectorProtocol, ConnectorRef}
import com.daldatix.commands.knowledge.KnowledgeBase
import com.daldatix.commands.recording.CommandRecorder
import com.daldatix.collector.actors.utilization.ResourceUtilizationCheckerBuilder
import com.daldatix.utils.common.boot.config.{ConfigLoader, TypesafeConfiguration}
import com.daldatix.utils.common.insight.InsightsLogger
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

class MonitorFactory(
	knowledgeBase: KnowledgeBase,
	reporter: ActorRef,
	commandsMeasurer: MetricMeasurer,
	recorder: Option[CommandRecorder],
	insightsLogger: Option[InsightsLogger],
	metricMeasurer: MetricMeasurer,
	configuration: TypesafeConfiguration) {

	private val utilizationCheckerBuilder = new ResourceUtilizationCheckerBuilder(configuration)(metricMeasurer)

	/** max size in MB of a command injected into the monitor: max-command-size-pct percent of the max heap, at least 1 */
	private val maxAllowedCommandSize: Double = {

		val maxAllowedCommandSizeinPct = configuration.get("max-command-size-pct", ConfigLoader.doubleLoader)
		val MB = 1048576
		// Long division truncates to whole MB, e.g. 536,870,912 bytes gives 512.
		val maxMemoryMB = Runtime.getRuntime().maxMemory() / MB

		// With 512 MB at 10 percent this gives 51.2, while 5 MB at 10 percent gives 0.5, which is
		// raised to 1.
		scala.math.max(maxMemoryMB * maxAllowedCommandSizeinPct / 100, 1d)
	}

	def create(
		deviceId: String,
		deviceName: String,
		deviceIpAddress: String,
		deviceParameters: Map[String, DeviceParameter[_]],
		deviceTags: Map[String, String],
		isResource: Boolean,
		connectors: Map[ConnectorProtocol, ConnectorRef])(utilizationCallback: ActorRef, context: ActorRefFactory): ActorRef = {
		val commands = knowledgeBase.getCommands().getMonitoring(deviceTags, isResource)
		val device = DeviceInfo(deviceId, deviceName, deviceIpAddress, deviceParameters, deviceTags)
		val utilizationChecker = utilizationCheckerBuilder.build(device, utilizationCallback)(context)
		val props = Monitor.props(
			monitoredDevice = device,
			connectors = connectors,
			reporter = reporter,
			parentMeasurer = commandsMeasurer,
			recorder = recorder,
			commands = commands,
			utilizationChecker = utilizationChecker,
			maxAllowedCommandSize = maxAllowedCommandSize,
			insightsLogger = insightsLogger)(metricMeasurer)
		// The random UUID keeps names unique, so several monitors for one device id can coexist
		// under one context.
		context.actorOf(props, s"monitor-actor-device-id-$deviceId-${UUID.randomUUID()}")
	}
}
