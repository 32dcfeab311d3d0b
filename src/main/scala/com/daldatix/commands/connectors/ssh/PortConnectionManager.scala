package com.daldatix.commands.connectors.ssh

import com.google.common.net.InetAddresses
import com.daldatix.commands.connectors.ssh.ClientUsage.ClientUsage
import com.daldatix.commands.connectors.ssh.PortConnectionManager.SshClientMap
import com.daldatix.ssh.utils.{ShellPreparationResult, SshClientConfiguration, SshFactory, SshShellConfig}
import com.daldatix.ssh.{PromptChangeableSshClient, SshClient, SshClientException, SshInternalErrorException}
import com.daldatix.utils.common.concurrency.ReadersWriterLockHelper
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.logging.DeviceLogging
import org.apache.sshd.client.session.ClientSession

import scala.collection.mutable
import scala.util.{Failure, Success, Try}
import scala.util.control.NonFatal

/**
  * <p>This class manages a pool(list) of SSH HostsConnectionPool to a single port.
  *    <br>As the ssh runs over TCP, it means that it needs to be able to hold a list
  *    of connections per port, user name, and password.
  *    <br>This is because the TCP connection is more or less equal to SSH session.
  *    <br>Yet the way SSH2 works, is that over this one TCP connection, we can open multiple
  *    channels that are used for commands/communication.
  *    <br>This means that when we execute an SSH command (i.e. "ls -l") we are using one of these
  *    channels, and the connection is returned to the available connection list (it is not really returned,
  *    we just mark the channel as "free").
  *    <br>This is also the reason why the sshClientsMap has only ClientUsage.USED and ClientUsage.UNUSED,
  *    but not DISCONNECTED.
  *    <br>We mark the connection as disconnected and remove it from the map once we close the channel (which means we can
  *    no longer use the connection, and we end up closing the TCP connection.
  *    <br>A connection (or TCP session) can be disconnected for two reasons.
  *    One is we no longer want to use it because too much time has passed since we use the SSH client.
  *    this is made to minimize the number of connections we use per host.
  *    <br>The other is because of an error and the channel is no longer operational.
  *    <br>Since we don't want to be spammed by errors from this class we follow the following:
  *    <br>1) do not allow any one to ask us what is the number of available clients.
  *    <br>2) only when we get the "getConnection" request, if it fails, throw an exception, and all others should be ignored.
  **/
class PortConnectionManager(connectionSource: ConnectionSource, port: Integer,
                            var maxConcurrentSessions: Integer, var maxChannelsPerSessions: Integer,
                            numberOfConnectionRetries: Long, sleepBetweenConnectRetries: Long,
                            maxChannelOpenTime: Long, optimizeAllowedSessions: Boolean,
                            optimizeAllowedChannels: Boolean, sshFactory: SshFactory,
                            metricMeasurer: MetricMeasurer) extends ReadersWriterLockHelper with DeviceLogging  {

  private val host = connectionSource.address
  /**
   * Guava rejects anything but an IP literal here, so construction fails for a host name.
   */
  private val hostAddress = InetAddresses.forString(connectionSource.address)
  /**
    * <p> The channels Map data structure looks like this:
    * sshClientSession_1 -> [(sshClient_1, ClientUsage.USED), (sshClient_2, ClientUsage.UNUSED)]
    * sshClientSession_2 -> [(sshClient_1, ClientUsage.USED), (sshClient_2, ClientUsage.UNUSED)]
    * <br>
    */
  private val sshClientsMap = mutable.HashMap.empty[ClientSession, SshClientMap]

  /**
   * These counters track open sessions and channels. Every put into or removal from the map must
   * adjust them to keep the counts right.
   */
  private val openSessionsCounter = metricMeasurer.getCounter(s"device-${connectionSource.id}-open-sessions")
  private val openChannelsCounter = metricMeasurer.getCounter(s"device-${connectionSource.id}-open-channels")

  /**
    * Should be called to close an opened session by the connection manager.
    * @param client - The SSH client to disconnect and release the session resources of.
    */
  private def disconnect(client: SshClient): Unit = {
    // The client is disconnected before its session is looked up. So even when getClientSession
    // throws for an untracked client, the client is still disconnected, and the failure is only
    // logged.
    try write {
      // First, disconnect the client, so it won't be used again.
      client.disconnect()

      // Then, find the session it belongs to.
      val clientSession = getClientSession(client)
     deviceLog(host).info(s"Succeeded to disconnect ssh client ${client.hashCode()}")

      // If the session is no longer in the map, nothing is removed and the channel counter is not
      // decremented.
      sshClientsMap.get(clientSession).foreach(sshClientList => {
        sshClientList.remove(client)
        openChannelsCounter.decrement()

        // close the session itself if no other clients are using it.
        if (sshClientList.isEmpty) {
         deviceLog(host).info(s"Try to disconnect ssh session ${clientSession.hashCode()} due to no channels")
          disconnect(clientSession)
        }
      })
    } catch {
      case NonFatal(e) =>
       deviceLog(host).warn(s"Failed to disconnect ssh client ${client.hashCode()}", e)
    }
  }

  /**
   * This takes no lock of its own; callers must hold the write lock. Only the map entry is
   * removed, and clients still listed under the session are not disconnected one by one.
   */
  private def disconnect(session: ClientSession) : Unit ={
    session.close(true)
    sshClientsMap.remove(session)
    openSessionsCounter.decrement()
   deviceLog(host).info(s"Succeeded to disconnect ssh session ${session.hashCode()}")
  }

  /**
    * <p>In some cases, channels will be "used" but already disconnected. This are bad channels and
    * we need to remove them.<br>
    * In other cases, a "connected" channel could have been flagged as disconnected due to idle time.
    * Since the channel is not used (it is connected but flagged as unused), it means that we did not get
    * a request to run a command on it in a long time. Because the channel is flagged as unconnected, it
    * means that we should not use it.<br>
    * In any case, we require that whenever we try to get a connection, not channel would be `USED` but `disconnected`. This is
    * why we perform this check.
    * </p>
    * <b>NOTE: Only call this method from a write lock</b>
    */
  private def cleanInvalidChannels(clientConfiguration: SshClientConfiguration): Unit = {
    // The filtered collection is built before any disconnect runs, so removing entries inside the
    // loop does not disturb the scan.
    sshClientsMap.values.flatten.filter {
      case (client, state) =>
        state.clientUsage == ClientUsage.UNUSED || !client.isConnected
    }.foreach {
      // A configuration change, an expired state or a lost connection disconnects the client.
      // Connected USED clients never reach this point because of the filter above, so a lent-out
      // client is never torn down while in use.
      case (sshClient, sshClientState) if !(clientConfiguration == sshClient.getConfiguration) ||
                                          sshClientState.hasExpired ||
                                          !sshClient.isConnected => {
        val sshClientId = sshClient.hashCode()
        val sshClientUsed = sshClientState.clientUsage
        val sshClientConnected = sshClient.isConnected
        val sshClientExpired = sshClientState.hasExpired
        val sshClientConfigChanged = !(clientConfiguration == sshClient.getConfiguration)
       deviceLog(host).debug(s"disconnect ssh client $sshClientId: " +
          s"sshClientUsed: $sshClientUsed " +
          s"sshClientConnected: $sshClientConnected " +
          s"sshClientExpired: $sshClientExpired " +
          s"sshClientConfigChanged: $sshClientConfigChanged ")

          disconnect(sshClient)
      }
      case _ =>
    }
  }

  private def cleanInvalidSessions(clientConfiguration: SshClientConfiguration): Unit = {
    sshClientsMap.keys.toList.foreach(session => {
      val isEmptySession = sshClientsMap.get(session).forall(_.isEmpty)
      val closedSession = session.isClosed || session.isClosing
      if(closedSession || isEmptySession) {
        if(isEmptySession){
          disconnect(session)
        }
        else
          // A closed session that still holds clients is emptied client by client, including USED
          // ones. Removing the last client also closes the session and removes it through
          // disconnect(client).
          sshClientsMap(session).keys.toList.foreach(disconnect)
      }
    })
  }

  /**
    * returns the available SshClient with `ClientUsage.UNUSED` label that was leased the fewest times.
    * If The SshClient is returned its label automatically set to `ClientUsage.USED`.
    */
  private def getAvailableSshClient: Option[SshClient] = {
   deviceLog(host).debug("Try to get unused available ssh client")
    val unusedClients: Iterable[(SshClient, SshClientState)] = sshClientsMap.values.flatten.filter{
      case (client, state) => state.clientUsage == ClientUsage.UNUSED
    }

    if(unusedClients.isEmpty) {
      deviceLog(host).debug("Failed to get unused available ssh client")
      return None
    }

    // The least-leased idle client is picked to spread work across channels. Ties are resolved by
    // map iteration order.
    val (sshClient, sshClientState) = unusedClients.minBy(_._2.leasedTimes)

    // Mark the client as USED so it won't be taken down by the cleanInvalidChannels.
    sshClientState.increaseLeasedTimes
    sshClientState.updateClientUsage(ClientUsage.USED)

    Some(sshClient)
  }

  /**
   * Retries the creation of a clientSession, and if everything fails, throws an exception
   * (or returns None when the sessions may be optimized).
   * This method must be called within a write lock.
   */
  private def createClientSession(clientConfiguration: SshClientConfiguration, retry: Integer = 0): Option[ClientSession] = {
    // We'll try several times to open a connection and authenticate
    var retryCount = retry
    var lastError: Throwable = null
    var noMoreRetries = false

    var result: Option[ClientSession] = None

    do {
      Try {
        deviceLog(host).debug(s"Try to create ssh session retry #${retryCount}")
        sshFactory.createClientSession(clientConfiguration)
      } match {
        case Success(clientSession) =>
          // insert to sshClientsMap I have a valid session and then return the value to the caller.
          sshClientsMap.put(clientSession,  mutable.HashMap.empty[SshClient, SshClientState])
          openSessionsCounter.increment()
          deviceLog(host).debug(s"Succeeded to create ssh session ${clientSession.hashCode()}")
          result = Some(clientSession)

        case Failure(e) =>
          lastError = e
          deviceLog(host).debug(s"Failed to create ssh session retry #${retryCount}")
          // Attempts run from retry up to numberOfConnectionRetries inclusive. For example, with
          // numberOfConnectionRetries 3 and retry 0 there are 4 attempts and 3 sleeps. The sleeps
          // happen while the caller holds the write lock.
          if (retryCount >= numberOfConnectionRetries)
            noMoreRetries = true
          else {
            Thread.sleep(sleepBetweenConnectRetries)
            retryCount += 1
          }
      }
    }while(result.isEmpty && !noMoreRetries)

    // If we got the ClientSession, return it.
    if(result.isDefined)
      return result

    // In case we are allowed to optimized and we have at least one clientSession with one available channel.
    if(!optimizeAllowedSessions || sshClientsMap.isEmpty) {
      deviceLog(host).debug("Failed to create ssh session. no more retries")
      throw lastError
    }

    val optimizedMaxConcurrentSessions = sshClientsMap.size

    deviceLog(host)
        .info(s"Optimizing maxConcurrentSessions from $maxConcurrentSessions to $optimizedMaxConcurrentSessions")
    // This permanently lowers the cap to the sessions now open. For example, if the 4th session
    // fails with 3 open, the cap becomes 3 and later calls stop trying new sessions. Nothing shown
    // here raises it again.
    maxConcurrentSessions = sshClientsMap.size
    None
  }

  /**
   * Retries the creation of an ssh client, and if everything fails, throws an exception
   * (or returns None when the channels may be optimized).
   * This method must be called within a write lock.
   */
  private def createSshClient(clientSession: ClientSession, clientConfiguration: SshClientConfiguration, retry:Integer = 0): Option[SshClient] = {
    // We'll try several times to open a channel and then to connect

    var retryCount = retry
    var lastError: Throwable = null
    var noMoreRetries = false
    var result: Option[SshClient] = None;
    do{
      Try {
        deviceLog(host).debug(s"Try to create ssh client retry #${retryCount}")
        val client = sshFactory.createSshClient(hostAddress, port, clientConfiguration, clientSession)
        client.connect()
        client
      } match {
        case Success(client) =>
          // Spread the expiry times so the clients don't all expire together.
          val randomAddedExpiry = Math.round(Math.random() * PortConnectionManager.TIMEOUT_RANDOM_FACTOR * this.maxChannelOpenTime)
          val connectionExpiry = this.maxChannelOpenTime + randomAddedExpiry

          deviceLog(host).debug(s"Succeeded to create ssh client ${client.hashCode()}. expires in $connectionExpiry ms")
          val expireTime = connectionExpiry + System.currentTimeMillis()
          // New clients are stored as USED because they go straight to the caller. leasedTimes
          // starts at 1.
          sshClientsMap(clientSession).put(client, SshClientState(ClientUsage.USED, expireTime))
          openChannelsCounter.increment()
          result = Some(client)
        case Failure(e) =>
          lastError = e
          deviceLog(host).debug(s"Failed to create ssh client retry #${retryCount}")
          if(retryCount >= numberOfConnectionRetries)
            noMoreRetries = true
          else {
            Thread.sleep(sleepBetweenConnectRetries)
            retryCount += 1
          }
      }
    }while(result.isEmpty && !noMoreRetries)

    // If we got the channel, return it.
    if(result.isDefined)
      return result

    // If the session has no clients left, close it.
    if (sshClientsMap.get(clientSession).forall(_.isEmpty))
      disconnect(clientSession)

    // If we failed due to to many HostsConnectionPool, We can try to optimize and use less HostsConnectionPool
    if (!optimizeAllowedChannels || sshClientsMap.values.flatten.isEmpty) {
      deviceLog(host).debug("Failed to create ssh client. no more retries")
      throw lastError
    }

    // The map is non-empty here because the check above found at least one client. For example,
    // sessions holding 2 and 4 channels give a new cap of 4.
    val optimizedMaxChannelsPerSessions = sshClientsMap.values.map(_.values.size).max
    deviceLog(host)
        .info(s"Optimizing maxChannelsPerSessions from $maxChannelsPerSessions to $optimizedMaxChannelsPerSessions")
    maxChannelsPerSessions = optimizedMaxChannelsPerSessions
    None
  }

  /**
    * creates a new sshClient on the first session that has room for more channels
   */
  private def createSshClientFromAvailableClientSession(clientConfiguration: SshClientConfiguration) : Option[SshClient] = {
    deviceLog(host).debug("Try to create ssh client from available client session")
    sshClientsMap.filter{
      // The first session under the channel cap is chosen by hash-map iteration order, not by
      // creation order.
      case (clientSession, clientMap) => clientMap.values.size < maxChannelsPerSessions
    } match {
      case sessionMap if sessionMap.isEmpty =>
        deviceLog(host).debug("Failed to create ssh client from available client session")
        None
      case sessionMap =>

        val (clientSession, _) = sessionMap.head
        createSshClient(clientSession, clientConfiguration)
    }
  }

  /**
    * If there is no available SshClient, we try to create a new ClientSession.
    * Then try to open new SshClient from that new session.
    */
  private def createSshClientFromNewClientSession(clientConfiguration: SshClientConfiguration) : Option[SshClient] = {
    deviceLog(host).debug("Try to create ssh client from new client session")
    // New sessions are only opened below maxConcurrentSessions, which createClientSession may have
    // lowered.
    if (sshClientsMap.size < maxConcurrentSessions) {
      createClientSession(clientConfiguration) match {
        case None => None
        case Some(clientSession) => createSshClient(clientSession, clientConfiguration)
      }
    }
    else {
      deviceLog(host).debug("Failed to create ssh client from new client session")
      None
    }
  }

  private def getClientSession(client: SshClient) : ClientSession = {
    // This throws NoSuchElementException when the client is not tracked, for example after it was
    // already disconnected. returnClient therefore checks that the client is still tracked.
    sshClientsMap.collectFirst {
      case (clientSession, sshClientMap) if sshClientMap.contains(client) => clientSession
    }.get
  }

  /**
    * the main method.
    * attempts to :
    * 1. retrieve an available SshClient.
    *    2. If there is none, create a new client from existing ClientSession
    *    3. If there is none, create a new client from a new ClientSession
    *    4. Throw exception if fails
    */

  @throws[SshClientException]
  def getClient(clientConfiguration: SshClientConfiguration): Option[SshClient] = {
    deviceLog(host).debug("Try to get ssh client")
    write {
      // Channels are cleaned before sessions so that a session emptied here is closed in the next
      // step, and so that an idle client that is expired, disconnected or built with a different
      // configuration is never handed out below.
      cleanInvalidChannels(clientConfiguration)
      cleanInvalidSessions(clientConfiguration)

      // Each getOrElse is lazy, so a later strategy runs only when the earlier ones gave None.
      // orNull with Option turns a final None back into None.
      val sshClient = Option(
        getAvailableSshClient getOrElse
          (createSshClientFromAvailableClientSession(clientConfiguration) getOrElse
             (createSshClientFromNewClientSession(clientConfiguration) orNull)))

      sshClient match {
        case Some(c) => deviceLog(host).debug(s"succeed to get ssh client ${c.hashCode()}")
        case None => deviceLog(host).debug(s"failed to get ssh client. no available channel")
      }

      sshClient
    }
  }

  /**
    * Checks that we can connect to the host.
    * Uses an already connected client if there is one, otherwise attempts to login into the host by getting an SshClient.
    * @throws SshClientException in case of connectivity error. Properly Defined SshClientException in case of combination issues.
    * @param clientConfiguration The SshClientConfiguration which will be used to checkConnectivity
    * @return The HostKeys of the host.
    */
  @throws[SshClientException]
  def  checkConnectivity(clientConfiguration: SshClientConfiguration) : String = write {
    // Optimize by using existing opened sessions

    val connectedClients = sshClientsMap.values.flatten.filter {
      // Only connected clients currently lent out are reused here. Otherwise a full getClient
      // round trip proves connectivity.
      case (sshClient, sshClientState) =>
        sshClientState.clientUsage == ClientUsage.USED && sshClient.isConnected
    }

    if(connectedClients.nonEmpty) {
      val (sshClient, _) = connectedClients.head
      sshClient.getDeviceSshHostKey
    }
    else {
      var acquiredClient: Option[SshClient] = None
      try {
        // We have to create a new client connection.
        // Once the method is returning we know we had a successful round trip with the host.
        acquiredClient = getClient(clientConfiguration)
        acquiredClient match {
          case None => throw new SshInternalErrorException("Ssh connectivity error: Unable to get an operational client")
          case Some(sshClient) if sshClient.isConnected => sshClient.getDeviceSshHostKey
          case _ => throw new SshInternalErrorException("Ssh connectivity error: Unable to connect to host")
        }
      }
      finally {
        // The client is returned even when reading the host key throws, so it does not stay marked
        // USED.
        acquiredClient.foreach(returnClient)
      }
    }
  }

  /**
    * Informs the ConnectionManager that a certain client is no longer being used by the process that requested it.
    * If the channel is expired, we disconnect it and remove it from the sshClientsMap.
    */
  def returnClient(client: SshClient) = write {
    // A client already removed (by resetConnections or a shell configuration) is ignored.
    if (sshClientsMap.values.exists(_.contains(client))) {
      val clientSession = getClientSession(client)
      val sshClientState = sshClientsMap(clientSession)(client)

      sshClientState.updateClientUsage(ClientUsage.UNUSED)
      // Expired clients are closed on return instead of going back to the idle pool.
      if (sshClientState.hasExpired) {
        deviceLog(host).debug("client disconnected since it expired")
        disconnect(client)
      }
    }
  }

  /**
    * Resets the connection. We use this to clean up the available connections if we know that something with the network changed.
    * Mostly used in case we are moving from initial discovery SSH settings to the enriched SSH settings as determined in the discovery
    * process.
    */
  def resetConnections = write {
    // This disconnects every client, including ones still lent out. Each session closes once its
    // last client is removed.
    for{
      (sshClient, sshClientState) <- sshClientsMap.values.flatten
    } disconnect(sshClient)
  }

  /**
    * The number of clients that have been issues out and not yet returned.
    * @return The number of connections that are still being used.
    */
  def getNumberOfUsedClients: Integer = read {
    sshClientsMap.values.flatten.count {
      case (client, state) => state.clientUsage == ClientUsage.USED
    }
  }

  /**
    * @return The number of max simultaneous connections that can be made to this host.
    */
  def getMaxAllowedClients: Integer = maxChannelsPerSessions * maxConcurrentSessions

  /**
    * @return A report of the number of simultaneous connections that are being used (for debug purposes).
    */
  def makeSshClientUsage(): String = read {
    sshClientsMap.values.flatten
      .filter{
        case (client, state) if state.clientUsage == ClientUsage.USED => true
        case _ => false
      }
      .map{ case (sshClient, _) => Option(sshClient.getCurrentlyExecutedCommand()).getOrElse("idle") }.mkString("\n\n")
  }

  def applyShellConfiguration(shellConfig: SshShellConfig) : ShellPreparationResult.ShellPreparationResult = {
    def changeClientShell(sshClient: PromptChangeableSshClient, shellConfig: SshShellConfig) : ShellPreparationResult.ShellPreparationResult = {
      val resultIndex: Int = sshClient.applyShellConfiguration(shellConfig)
      val changeShellResult = ShellPreparationResult.fromIndex(resultIndex)
      if(ShellPreparationResult.isFailure(changeShellResult)) {
        deviceLog(host).error(s"Failed to applying shell configuration on client:${changeShellResult.message}")
        // A missing-credentials result keeps the client connected. Every other failure disconnects
        // it.
        if (changeShellResult != ShellPreparationResult.MissingCredentials)
          disconnect(sshClient)
      }

      changeShellResult
    }

    val changeClientShellResults = write {
      sshClientsMap.values.flatMap(_.keys).collect{
        case sshClient: PromptChangeableSshClient =>
          changeClientShell(sshClient, shellConfig)
      }
    }
    // collect is strict, so every client is processed before the first failure, in map order, is
    // reported.
    changeClientShellResults.find(ShellPreparationResult.isFailure(_)).getOrElse(ShellPreparationResult.Success)
  }
}

object PortConnectionManager {
  type SshClientMap = mutable.HashMap[SshClient, SshClientState]
  private val TIMEOUT_RANDOM_FACTOR = 0.05
}

object ClientUsage extends Enumeration{
  type ClientUsage = Value
  /**
   * There is no disconnected state; disconnected clients are removed from the map instead.
   */
  val USED, UNUSED = Value
}

/**
 * expireTime is absolute epoch milliseconds. A client counts as expired from that exact
 * millisecond on.
 */
case class SshClientState(var clientUsage: ClientUsage, expireTime: Long, var leasedTimes: Integer = 1){
  def hasExpired: Boolean = expireTime <= System.currentTimeMillis()
  def increaseLeasedTimes : Integer = {
    leasedTimes += 1
    leasedTimes
  }
  def updateClientUsage(updatedClientUsage: ClientUsage) : ClientUsage = {
    this.clientUsage = updatedClientUsage
    this.clientUsage
  }
}
