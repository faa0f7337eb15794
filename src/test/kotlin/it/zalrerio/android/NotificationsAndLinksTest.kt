/*
 * Covers the owner's notification feed, deep links handled at launch and while running, and the
 * background check that posts notifications from an alarm. ownerSession logs in the seeded owner
 * through the API and saves the token in SecureTokenStore, where the app and NotificationScheduler
 * find it. feed reads the server's list directly, to compare with what the app shows or marks
 * read. Robolectric shadows of AlarmManager and NotificationManager expose the scheduled alarms
 * and posted notifications. Because alarms and posted are getters, each use reads the current
 * shadow state.
 */
package it.zalrerio.android

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import it.zalrerio.android.data.ZalreRioApi
import it.zalrerio.android.notifications.NotificationScheduler
import it.zalrerio.android.notifications.OfferCheckReceiver
import it.zalrerio.android.security.SecureTokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The owner's notification feed, deep links, background offer alerts. */
class NotificationsAndLinksTest : AppTest() {
    private val api by lazy { ZalreRioApi(server.baseUrl) }
    /**
     * A getter, so each access fetches the shadow again instead of keeping the first one.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val posted get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    /** A returning owner of Bar Aurora with a stored session. */
    private fun ownerSession(): String =
        api.loginOwner("owner@example.it", "Password123!").token.also { SecureTokenStore(context).save(it) }

    /**
     * The server's list, read apart from the app, for comparing read flags and ids.
     */
    private fun feed(token: String) = api.ownerNotifications(token).notifications

    private fun openFeed() {
        compose.onNodeWithContentDescription("Notifiche").performClick()
        // Waits for loading to finish, then for the activation entry that every feed opening here
        // expects.
        waitFor { !viewModel().ownerNotifications.loading }
        waitForText("Attiva il tuo piano")
    }

    @Test
    fun feedShowsUnreadAndOpensWhereTheActionSays() {
        val token = ownerSession()
        // Submitting adds a notification whose action the trailing comment names.
        api.submitOwnerBusiness(token) // "edit_business"
        returning("owner")
        launch()
        // Two unread after the submission: the activation entry and the new one.
        waitFor { viewModel().owner.dashboard?.notificationUnreadCount == 2 }
        waitForText("2")
        openFeed()
        val model = viewModel()
        assertEquals(2, model.ownerNotifications.notifications.count { !it.read })
        api.toggleOwnerBusinessPublished(token) // "dashboard"
        // Refreshing the open feed picks up the notification from the toggle, which takes the
        // unread count to three.
        compose.onNodeWithContentDescription("Aggiorna").performClick()
        waitForText("Scheda nascosta")
        assertEquals(3, model.ownerNotifications.unreadCount)
        Espresso.pressBack()
        waitFor { model.experience == Experience.OwnerHub }

        openFeed()
        // Read elsewhere meanwhile: the server's count wins over the local one.
        api.markOwnerNotificationRead(token, feed(token).first { it.action == "dashboard" }.id)
        // Tapping an entry marks it read locally at once and follows its action to the
        // subscription screen.
        tap("Attiva il tuo piano")
        assertTrue(model.ownerNotifications.notifications.first { it.action == "activation" }.read)
        assertEquals(Experience.OwnerSubscription, model.experience)
        // Of three unread, one was read on the server and one was tapped, leaving one. The local
        // count alone would be 2, so 1 shows the server's count was taken, in the feed and on the
        // dashboard alike.
        waitFor { model.ownerNotifications.unreadCount == 1 && model.owner.dashboard?.notificationUnreadCount == 1 }
        // The tap's read mark also reached the server.
        assertTrue(feed(token).first { it.action == "activation" }.read)

        Espresso.pressBack()
        waitFor { model.experience == Experience.OwnerHub }
        openFeed()
        // The hide notification's dashboard action leads back to the hub.
        tap("Scheda nascosta")
        waitFor { model.experience == Experience.OwnerHub }
        openFeed()
        tap("Scheda inviata alla revisione")
        // The review notification's edit_business action opens the wizard on its first step.
        waitFor { model.experience == Experience.BusinessWizard(0) }
        // Every entry has now been read one way or another, so nothing is left unread.
        waitFor { model.ownerNotifications.unreadCount == 0 }
    }

    @Test
    fun linksAtLaunch() {
        // Asks the package manager which activities accept a browsable VIEW intent for the link,
        // so the manifest's filters are checked without launching.
        fun delivered(link: String) = context.packageManager
            .queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE), 0)
            .any { it.activityInfo.name == MainActivity::class.java.name }
        assertTrue(delivered("zalrerio://owner/activation?notification=1") && delivered("https://localguide.example/attivita/bar-aurora"))
        // The offers path is not delivered to MainActivity.
        assertFalse(delivered("https://localguide.example/offerte/bar-aurora"))

        // A bare owner link without a stored session opens the owner welcome.
        launch("zalrerio://owner")
        waitFor { viewModel().experience == Experience.OwnerWelcome }
        scenario.close()

        val token = ownerSession()
        val id = feed(token).single().id
        // The id is that of the feed's only entry; opening its link marks it read on the server.
        launch("zalrerio://owner/activation?notification=$id")
        waitFor { viewModel().experience == Experience.OwnerSubscription }
        waitFor { feed(token).single().read }
        scenario.close()

        // With the lock on, the same bare link stops at the biometric lock instead.
        preferences().edit().putBoolean("owner_biometric_enabled", true).commit()
        launch("zalrerio://owner")
        waitFor { viewModel().experience == Experience.OwnerBiometric }
        scenario.close()

        preferences().edit().putString("selected_city", "milano").commit()
        // The city is stored first; the business link then opens its detail in the visitor
        // experience.
        launch("https://localguide.example/attivita/bar-aurora")
        waitFor { viewModel().detail.business?.summary?.name == "Bar Aurora" }
        assertEquals(Experience.Visitor, viewModel().experience)
        assertEquals(Screen.Detail("bar-aurora"), viewModel().screen)
        // Opening a business link also stores visitor as the preferred mode.
        assertEquals("visitor", preferences().getString("preferred_mode", null))
    }

    @Test
    fun linksWhileRunningAndOthersIgnored() {
        val ignored = "https://localguide.example/offerte/bar-aurora"
        launch(ignored)
        // An unhandled link leaves a first launch on onboarding.
        waitFor { viewModel().experience == Experience.Onboarding(0) }
        tap("Salta")
        tap("Scopro la città")
        waitFor { viewModel().experience == Experience.Visitor && viewModel().discover.catalog != null }
        val screen = viewModel().screen
        newIntent("zalrerio://elsewhere")
        // An unknown link and a business path without a slug change neither experience nor screen.
        newIntent("https://localguide.example/attivita")
        assertEquals(Experience.Visitor, viewModel().experience)
        assertEquals(screen, viewModel().screen)

        newIntent("https://localguide.example/attivita/pizzeria-da-nando")
        waitFor { viewModel().detail.business?.summary?.name == "Pizzeria Da Nando" }
        assertEquals(Screen.Detail("pizzeria-da-nando"), viewModel().screen)

        // A stored session makes the owner link land on the hub, where the same link gave the
        // welcome without one.
        ownerSession()
        newIntent("zalrerio://owner")
        waitFor { viewModel().experience == Experience.OwnerHub && viewModel().owner.dashboard != null }
        // The activation link opens the subscription even without a notification id.
        newIntent("zalrerio://owner/activation")
        waitFor { viewModel().experience == Experience.OwnerSubscription }
        // Ignored while running too.
        newIntent(ignored)
        assertEquals(Experience.OwnerSubscription, viewModel().experience)
    }

    @Test
    fun alarmCheckPostsNotificationsThatOpenTheLink() {
        val token = ownerSession()
        returning("owner")
        launch()
        // With a session and owner mode, launch schedules one alarm.
        waitFor { alarms.scheduledAlarms.size == 1 }
        val alarm = alarms.scheduledAlarms.single()
        // The alarm's PendingIntent targets OfferCheckReceiver.
        assertEquals(OfferCheckReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)

        api.toggleOwnerBusinessPublished(token) // a new "Scheda nascosta" notification
        // Firing the alarm runs the check, which posts the new notification.
        alarms.fireAlarm(alarm)
        waitFor { posted.size() == 1 }
        val notification = posted.allNotifications.single()
        assertEquals("Scheda nascosta", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        // The content intent opens MainActivity with the notification's deepLink as its data.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        val note = feed(token).first { it.title == "Scheda nascosta" }
        assertEquals(note.deepLink, open.dataString)

        // The tap opens the app on that link, which marks the notification read.
        scenario.close()
        launch(open.dataString)
        waitFor { viewModel().experience == Experience.OwnerHub }
        // Polled, since the read mark reaches the server after the app has opened.
        waitFor { feed(token).first { it.id == note.id }.read }
    }

    @Test
    fun checksCarrySinceAndAskNothingWithoutSessionOrAlerts() {
        val token = ownerSession()
        // Alerts on; notifications_since is read before and after a check to see whether it moves.
        NotificationScheduler.update(context, true)
        val since = preferences().getString("notifications_since", null)
        api.toggleOwnerBusinessPublished(token)
        // The check is called directly, and the assertions that follow do not wait.
        NotificationScheduler.check(context)
        assertEquals(listOf("Scheda nascosta"), posted.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) })
        val checkedAt = preferences().getString("notifications_since", null)
        // A completed check moves the since marker forward.
        assertNotEquals(since, checkedAt)

        // The next check asks only for what came after the previous one.
        context.getSystemService(NotificationManager::class.java)!!.cancelAll()
        NotificationScheduler.check(context)
        // Nothing new has come since the previous check, so nothing is posted.
        assertEquals(0, posted.size())
        // This change is left pending, to show that skipped checks do not lose it.
        api.toggleOwnerBusinessPublished(token)

        // No session: nothing asked, nothing posted, since kept.
        SecureTokenStore(context).clear()
        val kept = preferences().getString("notifications_since", null)
        NotificationScheduler.check(context)
        // Without a session the marker stays where the last completed check left it.
        assertEquals(kept, preferences().getString("notifications_since", null))
        // Alerts off: the alarm goes and the check asks nothing.
        SecureTokenStore(context).save(token)
        NotificationScheduler.update(context, false)
        // update(false) cancels the alarm.
        assertEquals(0, alarms.scheduledAlarms.size)
        NotificationScheduler.check(context)
        assertEquals(0, posted.size())
        // The skipped check left the marker unchanged.
        assertEquals(kept, preferences().getString("notifications_since", null))

        NotificationScheduler.update(context, true)
        NotificationScheduler.check(context)
        // With alerts back on, the check posts only the publish notification, because the marker
        // stayed at the last completed check.
        assertEquals(listOf("Scheda pubblicata"), posted.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) })
    }
}
