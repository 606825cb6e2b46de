/*
 * set builds one PendingIntent per reminder type, whose request code comes from getRequestCode. It
 * also inserts a calendar event, keeping the event's id in DatabaseHandler. cancel rebuilds the
 * same request codes with FLAG_NO_CREATE to find and cancel those alarms, then deletes the stored
 * calendar event. A fired alarm reaches SchedulerReceiver, whose extras reach execute under the
 * keys that getLembreteIntent writes, so those two methods must keep the same key names.
 */
package evnedor.android.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import evnedor.android.data.ClipRecebido;
import evnedor.android.data.DatabaseHandler;
import evnedor.android.utils.Calendar;
import evnedor.android.utils.CompatibilityUtils;
import evnedor.core.enums.EventoLembreteTipo;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;
import java.util.TimeZone;

/**
 * Reminders of event clips. An event gets one alarm per reminder its lembretes ask for, on the
 * reminder's day at the weekday hour (lembreteHorSemana) or, on Saturday and Sunday, at the weekend
 * hour (lembreteHorFim); and an event in the device's calendar when calendar access is granted.
 * An alarm comes back as the same notification data a push brings, shown by execute.
 */
class SchedulerManager {

    /**
     * One hour in milliseconds (3,600,000), the length given to the calendar event.
     */
    private static final long EVENT_DURATION = 60 * 60 * 1000;

    void set(Context context, ClipRecebido clip) {
        // Past events, non-header clips and events without a date get neither alarms nor a
        // calendar event.
        if (!clip.isCabecalhoEvento() || clip.getEventoData() == null || !clip.getEventoData().after(new Date())) {
            return;
        }
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            for (EventoLembreteTipo tipo : EventoLembreteTipo.values()) {
                Date quando = getHorarioLembrete(clip, tipo);
                // A reminder whose time has passed is skipped; for an event tomorrow, a reminder
                // two days before would fall yesterday and sets no alarm.
                if (tipo.match(clip.getLembretes()) && quando.after(new Date())) {
                    // RTC_WAKEUP wakes the device at wall-clock time; since API 19, set may
                    // deliver later than asked.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, quando.getTime(), getLembreteIntent(context, clip, tipo));
                }
            }
            setCalendarEvent(context, clip);
        } catch (Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    void cancel(Context context, long clipId) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            for (EventoLembreteTipo tipo : EventoLembreteTipo.values()) {
                Intent intent = new Intent(context, SchedulerReceiver.class);
                // FLAG_NO_CREATE returns null when no matching alarm exists, so nothing is created
                // just to be cancelled. PendingIntent matching ignores extras, so this bare intent
                // with the same request code finds the one built in getLembreteIntent.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, getRequestCode(clipId, tipo), intent,
                        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if (pendingIntent != null) {
                    alarmManager.cancel(pendingIntent);
                }
            }
            DatabaseHandler database = DatabaseHandler.getInstance(context);
            long evento = database.getCalendarEvent(clipId);
            // Only a positive stored id is deleted from the calendar, and only while both calendar
            // permissions are granted.
            if (evento > 0 && hasCalendarAccess(context)) {
                context.getContentResolver().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, evento), null, null);
            }
            // The local record is removed even when the calendar row stayed, for example when
            // permission was lacking.
            database.deleteCalendarEvent(clipId);
        } catch (Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Shows the notification of a push or a reminder.
     */
    void execute(Context context, Bundle data) {
        // A push without clip.id uses dest as the notification key instead.
        String clipId = data.getString("clip.id");
        String dest = data.getString("dest");
        // An epoch-millisecond string; when absent, the current time is used, and a non-numeric
        // value makes Long.parseLong throw.
        String data1 = data.getString("data");
        EvneDorClient.getInstance().showNotification(context,
                clipId != null ? clipId : dest,
                data.getString("titulo"),
                data.getString("mensagem"),
                clipId,
                data.getString("grupo.id"),
                data1 != null ? new Date(Long.parseLong(data1)) : new Date(),
                data.getString("responsavel.id"),
                data.getString("aluno.id"),
                data.getString("escola.id"),
                data.getString("periodo.id"),
                dest,
                data.getString("responsavel.tipo"),
                data.getString("categoria.id"),
                data.getString("grupo.tipo"));
    }

    /**
     * The reminder's day, diasAntes before the event, at the weekday or weekend hour.
     */
    private Date getHorarioLembrete(ClipRecebido clip, EventoLembreteTipo tipo) {
        java.util.Calendar dia = java.util.Calendar.getInstance();
        dia.setTime(clip.getEventoData());
        // A negative add rolls back across month ends; the 2nd minus 3 days gives the 30th of a
        // 31-day previous month.
        dia.add(java.util.Calendar.DAY_OF_MONTH, -tipo.getDiasAntes());
        int diaSemana = dia.get(java.util.Calendar.DAY_OF_WEEK);
        // Weekday is judged on the reminder day, not the event day: a Monday event with a two-day
        // reminder lands on Saturday and uses the weekend hour.
        boolean fimDeSemana = diaSemana == java.util.Calendar.SATURDAY || diaSemana == java.util.Calendar.SUNDAY;
        Date horario = fimDeSemana ? clip.getLembreteHorFim() : clip.getLembreteHorSemana();
        java.util.Calendar hora = java.util.Calendar.getInstance();
        if (horario != null) {
            hora.setTime(horario);
        } else {
            // With no hour set, the hour and minute of epoch zero in the device's zone are used:
            // 00:00 under UTC, 21:00 under UTC−3.
            hora.setTimeInMillis(0);
        }
        dia.set(java.util.Calendar.HOUR_OF_DAY, hora.get(java.util.Calendar.HOUR_OF_DAY));
        dia.set(java.util.Calendar.MINUTE, hora.get(java.util.Calendar.MINUTE));
        // Seconds and milliseconds are cleared, so the alarm falls on the exact minute.
        dia.set(java.util.Calendar.SECOND, 0);
        dia.set(java.util.Calendar.MILLISECOND, 0);
        return dia.getTime();
    }

    /**
     * Only the keys written here reach execute; the others it reads (responsavel.id, aluno.id and
     * so on) come back null for a reminder.
     */
    private PendingIntent getLembreteIntent(Context context, ClipRecebido clip, EventoLembreteTipo tipo) {
        Intent intent = new Intent(context, SchedulerReceiver.class);
        intent.putExtra("clip.id", Long.toString(clip.getId()));
        intent.putExtra("grupo.id", Long.toString(clip.getGrupo()));
        if (clip.getGrupoTipo() != null) {
            intent.putExtra("grupo.tipo", Integer.toString(clip.getGrupoTipo().ordinal()));
        }
        intent.putExtra("dest", "EVENTOS");
        intent.putExtra("titulo", clip.getGrupoNome() != null ? clip.getGrupoNome() : clip.getEscolaNome());
        intent.putExtra("mensagem", clip.getMensagem());
        intent.putExtra("data", Long.toString(clip.getEventoData().getTime()));
        // FLAG_UPDATE_CURRENT replaces the extras of an existing alarm with the same code, so a
        // repeated set carries the latest message.
        return PendingIntent.getBroadcast(context, getRequestCode(clip.getId(), tipo), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private int getRequestCode(long clipId, EventoLembreteTipo tipo) {
        // Each clip gets one code per reminder type; with 3 types, clip 10 and ordinal 2 give 32.
        // A product outside the int range keeps only its low 32 bits after the cast.
        return (int) (clipId * EventoLembreteTipo.values().length + tipo.ordinal());
    }

    private boolean hasCalendarAccess(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    private void setCalendarEvent(Context context, ClipRecebido clip) {
        DatabaseHandler database = DatabaseHandler.getInstance(context);
        // An event already stored for the clip is not inserted again, so repeated calls to set add
        // no duplicates.
        if (!hasCalendarAccess(context) || database.existsCalendarEvent(clip.getId())) {
            return;
        }
        Calendar calendar = CompatibilityUtils.getDefaultCalendar(context);
        if (calendar == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendar.getId());
        values.put(CalendarContract.Events.TITLE, clip.getGrupoNome());
        values.put(CalendarContract.Events.DESCRIPTION, clip.getMensagem());
        values.put(CalendarContract.Events.EVENT_LOCATION, clip.getEventoLocAddress());
        values.put(CalendarContract.Events.DTSTART, clip.getEventoData().getTime());
        values.put(CalendarContract.Events.DTEND, clip.getEventoData().getTime() + EVENT_DURATION);
        // The calendar's own zone is used when present, else the device's default zone ID.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, calendar.getTimeZone() != null ? calendar.getTimeZone() : TimeZone.getDefault().getID());
        Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
        // When the insert returns no URI, nothing is stored, so a later set tries the insert
        // again.
        if (uri != null) {
            database.insertCalendarEvent(clip.getId(), ContentUris.parseId(uri));
        }
    }
}
