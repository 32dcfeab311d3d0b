/*
 * Builds device actors, putting the shared credentials manager, connectors factory, interrogator
 * and monitor factories, reporter and re-interrogator into each actor's Props. create spawns the
 * actor as a child of the given actor factory, while props only maps the DeviceInfo fields onto
 * DeviceActor.props alongside those shared dependencies.
 */
package com.daldatix.collector.actors

import akka.actor.ActorRef
import akka.actor.ActorRefFactory
import akka.actor.Props
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.collector.actors.DeviceActor.ReInterrogator
import com.daldatix.commands.CredentialsManager
import com.daldatix.commands.connectors.ConnectorsFactory
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

/**
 * Creates device actors
 *
 * When we create a DeviceActor, we pass through configured parameters
 *
 * @constructor create a device actor factory with a list of params
 */
class DeviceActorFactory(
	credentialsManager: CredentialsManager,
	connectorsFactory: ConnectorsFactory,
	interrogatorFactory: InterrogatorFactory,
	monitorFactory: MonitorFactory,
	reporter: ActorRef,
	reinterrogator: ReInterrogator
)(implicit metricMeasurer: MetricMeasurer) {

	/**
	 * Builds the ReInterrogator from the duration configured under
	 * DeviceActor.REINTERROGATION_WAIT_TIME_KEY. The configuration is read only here and not kept.
	 */
	def this(
		credentialsManager: CredentialsManager,
		connectorsFactory: ConnectorsFactory,
		interrogatorFactory: InterrogatorFactory,
		monitorFactory: MonitorFactory,
		reporter: ActorRef,
		configuration: TypesafeConfiguration
	)(implicit metricMeasurer: MetricMeasurer) = this(
		credentialsManager,
		connectorsFactory,
		interrogatorFactory,
		monitorFactory,
		reporter,
		new ReInterrogator(configuration.getDuration(DeviceActor.REINTERROGATION_WAIT_TIME_KEY))
	)

	def create(context: ActorRefFactory, device: DeviceInfo): ActorRef = {
		// The name is prefix-deviceId, so a second actor for the same device id under the same
		// context is rejected, since Akka requires unique child names.
		context.actorOf(props(device), s"${DeviceActor.NAME_PREFIX}-${device.deviceId}")
	}

	/**
	 * The device's ipAddress is passed as the hostname.
	 */
	def props(device: DeviceInfo): Props = {
		DeviceActor.props(
			deviceId = device.deviceId,
			hostname = device.ipAddress,
			deviceName = device.name,
			parameters = device.parameters,
			credentialsManager = credentialsManager,
			connectorsFactory = connectorsFactory,
			interrogatorFactory = interrogatorFactory,
			monitorFactory = monitorFactory,
			reporter = reporter,
			reinterrogator = reinterrogator
		)
	}
}
