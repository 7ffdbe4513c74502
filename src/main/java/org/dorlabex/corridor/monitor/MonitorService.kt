/*
 * A foreground service polls a message source on a timer and merges what it fetches into a shared
 * recent list. It also tracks unread state and refreshes a persistent notification. Two more
 * coroutines run beside the poll loop: one sends queued outgoing messages and one periodically
 * syncs pong and roster data. onStartCommand reloads config, rebuilds the source only when its
 * pubs, routers or alias change, and starts the loop once. Companion fields hold process-wide
 * volatile state for other code to read, and in this file recent is only reassigned under
 * recentLock.
 */
package org.dorlabex.corridor.monitor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.dorlabex.corridor.MainActivity
import org.dorlabex.corridor.R
import org.dorlabex.corridor.config.ConfigStore
import org.dorlabex.corridor.config.ConfigSummary
import org.dorlabex.corridor.config.MonitorConfig
import org.dorlabex.corridor.network.BootstrapPlan
import org.dorlabex.corridor.wire.ScsCodec

class MonitorService : Service() {
  /**
   * SupervisorJob keeps a failure in one coroutine from cancelling the others, and the IO
   * dispatcher suits their blocking network work.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /**
   * Volatile because configureSource swaps it on the main thread while loop reads it on an IO
   * thread.
   */
  @Volatile
  private var source: MessageSource = UnconfiguredSource()

  private var job: Job? = null
  /**
   * Fingerprint of the last applied config; a built key always contains "|", so the first
   * configuration never matches this initial empty value.
   */
  private var sourceKey = ""
  private var pollMs = MonitorPolicy.POLL_INTERVAL_MS

  override fun onCreate() {
    super.onCreate()
    running = true
    MmLog.add("услуга: старт")
    // The workers start here, independent of onStartCommand, and run until onDestroy cancels the
    // scope.
    scope.launch { outboxWorker() }
    scope.launch { pongWorker() }
    createChannel()
    MessageAlerts.createChannel(this)
    // start() uses startForegroundService, so the service must enter the foreground promptly; API
    // 34+ requires a service type, and older versions get 0.
    ServiceCompat.startForeground(
      this,
      NOTIFICATION_ID,
      buildNotification(getString(R.string.monitor_waiting)),
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
      } else {
        0
      },
    )
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_STOP) {
      MmLog.add("услуга: спиране по команда")
      stopSelf()
      return START_NOT_STICKY
    }

    // Config is reloaded on every start command, so calling start again applies changed settings.
    val config = ConfigStore(this).load()
    MmLog.add(
      "конфиг: ключове=${config.watchedPubs.size}, рутери=${config.routers.size}",
    )
    Log.i(
      TAG,
      "config pubs=${config.watchedPubs.size} routers=${config.routers.size} " +
        "identity=${config.identityJson.isNotBlank()} bep44=${config.bep44Json.isNotBlank()}",
    )
    configureSource(config)
    // Repeated start commands must not launch a second, parallel poll loop.
    if (job == null) {
      job = scope.launch { loop() }
    }
    return START_STICKY
  }

  private fun configureSource(config: MonitorConfig) {
    // Clamps the seconds into the policy range, then converts them; an in-range 60 becomes 60_000
    // ms.
    pollMs = config.pollSeconds.coerceIn(MonitorPolicy.MIN_INTERVAL_SECONDS, MonitorPolicy.MAX_INTERVAL_SECONDS) * 1_000L
    val routers = BootstrapPlan().addresses(config.routers)
    val summary = ConfigSummary.of(config)
    // The own BEP44 public key, when present, is watched too; distinct drops it if it is already
    // listed.
    val pubs = (config.watchedPubs + listOfNotNull(summary.bep44Public)).distinct()
    // For example, pubs a and b, router r1 and no alias give "a,b|r1|".
    val key = pubs.joinToString(",") + "|" + routers.joinToString(",") + "|" + (summary.alias.orEmpty())
    // An unchanged config keeps the existing source and whatever state it holds.
    if (key == sourceKey) return
    (source as? AutoCloseable)?.let { runCatching { it.close() } }
    // The key is recorded before construction, so a source that fails to build is not retried
    // until the config changes.
    sourceKey = key
    source =
      if (pubs.isEmpty()) {
        MmLog.add("източник: няма следени ключове")
        UnconfiguredSource()
      } else {
        try {
          DhtMessageSource(
            pubs = pubs,
            routers = routers,
            ownAlias = summary.alias,
            ownPub = summary.bep44Public,
            identity = Keys.identity(config.identityJson),
            seeds = { PongCache.load(this) },
          )
        } catch (t: Throwable) {
          MmLog.add("източник: грешка ${t.message}")
          Log.w(TAG, "DHT клиентът не стартира: ${t.message}")
          // Any construction failure falls back to the unconfigured source instead of crashing the
          // service.
          UnconfiguredSource()
        }
      }
    MmLog.add("източник: ${pubs.size} ключа, ${routers.size} рутера")
    Log.i(TAG, "source=$source pubs=${pubs.size} routers=${routers.size}")
  }

  private suspend fun loop() {
    var failures = 0
    while (scope.isActive) {
      lastCycleAt = System.currentTimeMillis()
      val cycleStarted = System.currentTimeMillis()
      // polling is true only while poll runs, for readers outside the service.
      polling = true
      val result = runCatching { source.poll() }
      polling = false

      // A failed poll yields an empty list, so the rest of the cycle still runs.
      val fetched = result.getOrNull().orEmpty()
      // The shared store decides freshness; a message counts as fresh only the first time it
      // passes this filter.
      val fresh = fetched.filter { store.isNew(it) }
      diagnostics =
        when {
          source is UnconfiguredSource ->
            "Няма следени ключове — добави BEP44 ключа на Арес в Настройки."
          result.isFailure -> "Грешка при DHT проверката."
          else -> (source as? DhtMessageSource)?.diagnostics ?: ""
        }
      // Read once, so every branch in this cycle sees the same visibility.
      val visible = appVisible
      if (!visible && fresh.isNotEmpty()) {
        // Only today's fresh messages become unread, and only while the app is hidden.
        UnreadStore.add(this, fresh.filter { MessageHighlight.isToday(it.timestamp) })
      }
      if (visible) {
        UnreadStore.clear(this)
      }
      val unreadIds = if (visible) emptySet() else UnreadStore.load(this)
      // All fetched messages are merged, not just fresh ones, so newer copies replace older
      // entries with the same key.
      if (fetched.isNotEmpty()) {
        mergeRecent(
          fetched.map {
            it.copy(
              unread = unreadIds.contains(UnreadStore.key(it)),
            )
          },
        )
      }
      if (fresh.isNotEmpty()) {
        // Alerts are raised on the main thread.
        withContext(Dispatchers.Main) {
          MessageAlerts.observe(this@MonitorService, fresh)
        }
      }

      // A success resets the counter; consecutive failures keep growing it for nextDelay.
      failures = if (result.isSuccess) 0 else failures + 1
      val text = when {
        result.isFailure -> getString(R.string.monitor_offline)
        fresh.isNotEmpty() -> getString(R.string.monitor_new, fresh.size)
        else -> getString(R.string.monitor_waiting)
      }
      notify(text)
      val elapsed = System.currentTimeMillis() - cycleStarted
      // Error text is cut to 120 characters for the log.
      val err = result.exceptionOrNull()?.message?.take(120)
      if (result.isFailure) {
        MmLog.add("проверка: грешка (${elapsed}ms) ${err.orEmpty()}")
      } else {
        MmLog.add("проверка: ок · нови=${fresh.size} (${elapsed}ms)")
      }
      for (msg in fresh) {
        val display = msg.alias.ifEmpty { "-Anon" }
        MmLog.add("ново: $display #${msg.seq}")
      }
      Log.i(
        TAG,
        "poll: ${result.isSuccess} fresh=${fresh.size} elapsed=${System.currentTimeMillis() - cycleStarted}ms",
      )
      // The wait depends on both the failure count and the configured interval.
      delay(MonitorPolicy.nextDelay(failures, pollMs))
    }
  }

  /**
   * Low importance and no badge keep the persistent status notification unobtrusive.
   */
  private fun createChannel() {
    val channel =
      NotificationChannel(
        CHANNEL_ID,
        getString(R.string.monitor_channel),
        NotificationManager.IMPORTANCE_LOW,
      ).apply { setShowBadge(false) }
    getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
  }

  private fun buildNotification(text: String): Notification {
    // Request codes 0 and 1 keep the open and stop intents distinct.
    val open =
      PendingIntent.getActivity(
        this,
        0,
        Intent(this, MainActivity::class.java).apply {
          flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        },
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    val stop =
      PendingIntent.getService(
        this,
        1,
        Intent(this, MonitorService::class.java).setAction(ACTION_STOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_dorlabex)
      .setContentTitle(getString(R.string.monitor_title))
      .setContentText(text)
      .setContentIntent(open)
      .addAction(0, getString(R.string.monitor_stop), stop)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build()
  }

  /**
   * Reusing NOTIFICATION_ID replaces the foreground notification instead of adding a new one.
   */
  private fun notify(text: String) {
    getSystemService(NotificationManager::class.java)
      .notify(NOTIFICATION_ID, buildNotification(text))
  }

  /**
   * Binding is not supported.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    running = false
    polling = false
    MmLog.add("услуга: спряна")
    job?.cancel()
    // Cancelling the scope also stops the outbox and pong coroutines.
    scope.cancel()
    super.onDestroy()
  }

  private suspend fun pongWorker() {
    // The first sync waits 20 s, then repeats every PONG_INTERVAL_MS.
    delay(PONG_FIRST_DELAY_MS)
    while (scope.isActive) {
      val config = ConfigStore(this).load()
      // Each pull has its own try, so a pong failure does not skip the roster pull.
      try {
        PongSync.pull(config, this)
      } catch (t: Throwable) {
        MmLog.add("PONG: грешка ${t.message}")
      }
      try {
        RosterSync.pull(config, this)
      } catch (t: Throwable) {
        MmLog.add("ROSTER: грешка ${t.message}")
      }
      // Publish failures are not logged.
      runCatching { PongSync.publish(config, this) }
      delay(PONG_INTERVAL_MS)
    }
  }

  private suspend fun outboxWorker() {
    while (scope.isActive) {
      // With an empty outbox the worker checks again every second.
      val item = Outbox.first()
      if (item == null) {
        delay(1_000)
        continue
      }
      // The attempt is counted before sending, so the first try logs attempts as 1.
      item.attempts++
      val config = ConfigStore(this).load()
      val result = Messenger.attempt(
        config = config,
        message = item.text,
        recipientPublic = item.recipientKey,
        seed = PongCache.load(this),
      )
      if (result.ok) {
        Outbox.complete(item.id)
        // The pending placeholder is removed, and the sent copy from the result is added in its
        // place.
        synchronized(recentLock) {
          recent = recent.filterNot { it.outboxId == item.id }
        }
        result.sent?.let {
          addLocal(it.copy(delivered = true))
        }
        MmLog.add("опашка: изпратено #${item.id}")
      } else {
        val elapsed = System.currentTimeMillis() - item.createdAt
        // Retries continue until WINDOW_MS has passed since the item was created; after that the
        // item fails and its placeholder is marked failed.
        if (elapsed < Outbox.WINDOW_MS) {
          MmLog.add("опашка: опит ${item.attempts} · ${result.summary}")
          delay(Outbox.nextDelay(item.attempts))
        } else {
          Outbox.fail(item.id)
          markRecent(item.id, pending = false, failed = true)
          MmLog.add("опашка: неуспешно #${item.id} · ${result.summary}")
        }
      }
    }
  }

  companion object {
    const val ACTION_STOP = "org.dorlabex.corridor.monitor.STOP"
    const val CHANNEL_ID = "dorlabex_monitor"
    const val NOTIFICATION_ID = 41
    const val PONG_FIRST_DELAY_MS = 20_000L
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    const val PONG_INTERVAL_MS = 30L * 60L * 1_000L
    const val TAG = "DorlabexMonitor"
    @Volatile var running = false
    @Volatile var polling = false
    @Volatile var lastCycleAt = 0L
    @Volatile var diagnostics: String =
      "Проверката още не е завършила."
    @Volatile var appVisible = false
    @Volatile var recent: List<MonitorMessage> = emptyList()

    /**
     * The JVM name avoids a clash with the setter generated for the appVisible property.
     */
    @JvmName("changeAppVisible")
    fun setAppVisible(visible: Boolean) {
      appVisible = visible
    }

    /**
     * Shared across service instances, so freshness survives a restart within the same process.
     */
    private val store = MessageStore()
    private val recentLock = Any()

    /**
     * Entries are keyed by authorPub|slot|seq, and later ones overwrite earlier ones. The result
     * is sorted by timestamp and only the newest 50 are kept, so 48 existing plus 5 new distinct
     * messages leave 50.
     */
    private fun mergeRecent(incoming: List<MonitorMessage>) {
      synchronized(recentLock) {
        val merged = linkedMapOf<String, MonitorMessage>()
        (recent + incoming).forEach { msg ->
          merged[msg.authorPub + "|" + msg.slot + "|" + msg.seq] = msg
        }
        recent =
          merged.values.sortedBy { it.timestamp }.takeLast(50)
      }
    }

    private fun markRecent(
      id: Long,
      pending: Boolean,
      failed: Boolean,
    ) {
      synchronized(recentLock) {
        recent =
          recent.map { msg ->
            if (msg.outboxId == id) msg.copy(pending = pending, failed = failed) else msg
          }
      }
    }

    /**
     * The isNew result is discarded; the call is kept for its effect on the store that the poll
     * loop consults.
     */
    fun addLocal(message: MonitorMessage) {
      store.isNew(message)
      mergeRecent(listOf(message))
    }

    fun enqueueSend(
      context: Context,
      text: String,
      recipientKey: String?,
      alias: String,
    ) {
      // Blank input is ignored after trimming.
      val trimmed = text.trim()
      if (trimmed.isEmpty()) return
      val item = Outbox.enqueue(trimmed, alias, recipientKey)
      // The placeholder's authorPub "outbox-<id>" with seq 0 gives each queued item its own merge
      // key.
      mergeRecent(
        listOf(
          MonitorMessage(
            authorPub = "outbox-${item.id}",
            seq = 0L,
            text = trimmed,
            alias = alias,
            timestamp = ScsCodec.timestamp(item.createdAt),
            own = true,
            delivered = true,
            pending = true,
            outboxId = item.id,
            recipientKey = recipientKey,
          ),
        ),
      )
      // Starts the service, so the outbox worker is running.
      start(context)
    }

    fun retry(
      context: Context,
      id: Long,
    ) {
      // Returns early, without touching the list, when Outbox.retry gives null.
      Outbox.retry(id) ?: return
      markRecent(id, pending = true, failed = false)
      start(context)
    }

    fun markAllRead(context: Context) {
      UnreadStore.clear(context)
      synchronized(recentLock) {
        recent = recent.map { if (it.unread) it.copy(unread = false) else it }
      }
    }

    fun start(context: Context) {
      // Using startForegroundService relies on onCreate calling startForeground.
      context.startForegroundService(Intent(context, MonitorService::class.java))
    }

    fun stop(context: Context) {
      context.startService(Intent(context, MonitorService::class.java).setAction(ACTION_STOP))
    }
  }
}
