/*
 * Robolectric tests for the alarms and calendar entries that event clips create, and for the
 * MessageService start, stop and reconnect paths. Events are pushed as ReceiverPostClipMessage
 * with exact trigger times built by at() on a future Saturday. The tests then read the shadow
 * AlarmManager and the host's calendar to compare trigger times. Lifecycle checks count START
 * intents, send STOP, RESTART and boot broadcasts, and call the network callbacks by hand.
 */
package evnedor.android.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;

import evnedor.android.StandInTestBase;
import evnedor.android.activities.MainActivity;
import evnedor.android.core.EvneDorUtils;
import evnedor.android.data.DatabaseHandler;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.GrupoTipo;
import evnedor.core.net.ReceiverDeleteClipMessage;
import evnedor.core.net.ReceiverPostClipMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceAndRemindersTest extends StandInTestBase {

    /**
     * Clones the day so the caller's Calendar stays unchanged. Zeroing the minutes, seconds and
     * milliseconds lets the tests compare alarm trigger times for exact equality.
     */
    private static Calendar at(Calendar day, int hour) {
        Calendar time = (Calendar) day.clone();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    /** A Saturday at least ten days away. */
    private static Calendar sabado() {
        // For example, from a Monday, adding 10 days gives a Thursday, and two more steps reach
        // the Saturday.
        Calendar sabado = Calendar.getInstance();
        sabado.add(Calendar.DAY_OF_MONTH, 10);
        while (sabado.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
            sabado.add(Calendar.DAY_OF_MONTH, 1);
        }
        return sabado;
    }

    /** An event clip at 19:00 of the day, with reminders on the day and the day before; weekdays at 7:00, weekends at 10:00. */
    private void pushEvento(long clip, Calendar dia) throws Exception {
        // The clip id also serves as the command id, so each pushed event gets its own command.
        server.getMessageServer().push(PHONE, new ReceiverPostClipMessage(clip, 70, clip, 9, ClipType.TEXTO, null, "Festa junina",
                new java.util.Date(), null, 2026, null, "Escola", 50, GrupoTipo.EVENTOS, "Festa", true, at(dia, 19).getTime(),
                ClipStatus.POSTADO, false, "Pátio", "Escola", true, 3, at(dia, 7).getTime(), at(dia, 10).getTime(), 0));
    }

    @Test
    public void eventClipGetsItsRemindersAndCalendarEventUntilDeleted() throws Exception {
        loggedIn(0);
        Calendar sabado = sabado();
        pushEvento(400, sabado);
        ShadowAlarmManager alarms = shadowOf(host.getApplication().getSystemService(AlarmManager.class));
        // Two alarms are expected, and below they are matched by time. The reminder on the
        // Saturday fires at the weekend time, 10:00. The reminder on the Friday before fires at
        // the weekday time, 7:00.
        assertTrue(host.idleUntil(() -> alarms.getScheduledAlarms().size() == 2, 40000));
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            times.add(alarm.getTriggerAtMs());
        }
        Calendar sexta = (Calendar) sabado.clone();
        sexta.add(Calendar.DAY_OF_MONTH, -1);
        assertTrue(times.contains(at(sabado, 10).getTimeInMillis()));
        assertTrue(times.contains(at(sexta, 7).getTimeInMillis()));
        assertTrue(host.idleUntil(() -> host.getCalendar().getEvents().size() == 1, 40000));
        assertEquals("Pátio", host.getCalendar().getEvents().values().iterator().next().getAsString("eventLocation"));

        // The reminder's time comes: its notification shows.
        alarms.getScheduledAlarms().get(0).operation.send();
        host.idle();
        NotificationManager notifications = host.getApplication().getSystemService(NotificationManager.class);
        assertEquals("Festa junina", shadowOf(shadowOf(notifications).getNotification("400", 0)).getContentText().toString());

        // Deleting the clip must cancel both alarms, remove the calendar entry, and clear the
        // stored calendar-event record.
        server.getMessageServer().push(PHONE, new ReceiverDeleteClipMessage(2, 70, 400));
        assertTrue(host.idleUntil(() -> alarms.getScheduledAlarms().isEmpty() && host.getCalendar().getEvents().isEmpty(), 40000));
        assertFalse(DatabaseHandler.getInstance(host.getApplication()).existsCalendarEvent(400));
    }

    @Test
    public void remindersOfTheEventsToComeAreSetAgainAfterARestart() throws Exception {
        loggedIn(0);
        Calendar sabado = sabado();
        pushEvento(400, sabado);
        sabado.add(Calendar.DAY_OF_MONTH, 7);
        pushEvento(401, sabado);
        ShadowAlarmManager alarms = shadowOf(host.getApplication().getSystemService(AlarmManager.class));
        assertTrue(host.idleUntil(() -> alarms.getScheduledAlarms().size() == 4 && host.getCalendar().getEvents().size() == 2, 40000));
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            times.add(alarm.getTriggerAtMs());
            // Cancelling every alarm stands for alarms lost at a restart, and the assertion below
            // confirms none remain.
            host.getApplication().getSystemService(AlarmManager.class).cancel(alarm.operation);
        }
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        host.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<Long> again = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            again.add(alarm.getTriggerAtMs());
        }
        assertTrue(again.containsAll(times) && times.containsAll(again) && again.size() == 4);
        // The boot path sets the alarms again without adding duplicate calendar entries.
        assertEquals(2, host.getCalendar().getEvents().size());
    }

    /**
     * Counts every START intent started so far, so the count only grows over a test.
     */
    private long starts() {
        return shadowOf(host.getApplication()).getAllStartedServices().stream()
                .filter(intent -> "ciaporte.android.evnedor.START".equals(intent.getAction())).count();
    }

    @Test
    public void serviceStartsStopsRestartsAndComesBackWithTheNetwork() throws Exception {
        savedAccount(0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        // create() starts the service once, and resume() starts it again, giving 2.
        assertEquals(1, starts());
        main.start().resume();
        assertEquals(2, starts());
        assertTrue(host.idleUntil(() -> host.getService().isLogged(), 40000));

        MessageService service = host.getService();
        // STOP is handled synchronously, so isConnected() is false at once. The server side only
        // notices the logout after idling.
        service.onStartCommand(new Intent(host.getApplication(), MessageService.class).setAction("ciaporte.android.evnedor.STOP"), 0, 0);
        assertFalse(service.isConnected());
        assertTrue(host.idleUntil(() -> !server.getMessageServer().isLogged(PHONE), 40000));
        service.onStartCommand(new Intent(host.getApplication(), MessageService.class).setAction("ciaporte.android.evnedor.RESTART"), 0, 0);
        assertTrue(host.idleUntil(() -> server.getMessageServer().isLogged(PHONE), 40000));

        // The check-start alarm and the end of boot make sure the service runs.
        Calendar agora = Calendar.getInstance();
        EvneDorUtils.setCheckStartAlarm(host.getApplication(), agora);
        ShadowAlarmManager alarms = shadowOf(host.getApplication().getSystemService(AlarmManager.class));
        // Fires the check-start alarm's PendingIntent. It, and later the boot broadcast, must each
        // start the service with CHECK_START.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("ciaporte.android.evnedor.CHECK_START", shadowOf(host.getApplication()).getNextStartedService().getAction());
        host.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("ciaporte.android.evnedor.CHECK_START", shadowOf(host.getApplication()).getNextStartedService().getAction());

        // The server drops the phone; a network that comes back reconnects it at once.
        server.getMessageServer().disconnect(PHONE);
        assertTrue(host.idleUntil(() -> !service.isConnected(), 40000));
        ConnectivityManager connectivity = host.getApplication().getSystemService(ConnectivityManager.class);
        // Every registered network callback is told a network is available. When there is no
        // active network, null is passed instead.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork() != null ? connectivity.getActiveNetwork() : (Network) null);
        }
        // The shorter 8000 limit holds the reconnection to happening promptly after the network
        // returns.
        assertTrue(host.idleUntil(() -> server.getMessageServer().isLogged(PHONE), 8000));
    }
}
