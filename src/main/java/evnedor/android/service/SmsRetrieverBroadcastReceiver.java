package evnedor.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import evnedor.android.core.EvneDorUtils;
import evnedor.core.net.OperationResult;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the verification code (6 or 9 digits) from the SMS the retriever hands over and gives it
 * to the verification screen as check-phone step 2.
 */
public class SmsRetrieverBroadcastReceiver extends BroadcastReceiver {

    private static final Pattern CODIGO = Pattern.compile("(?<!\\d)(\\d{9}|\\d{6})(?!\\d)");

    @Override
    public void onReceive(Context context, Intent intent) {
        String sms = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
        if (sms == null) {
            return;
        }
        Matcher matcher = CODIGO.matcher(sms);
        if (matcher.find()) {
            Intent step = new Intent(EvneDorUtils.getBroadcastCheckPhoneNumber(context));
            step.putExtra("step", 2);
            step.putExtra("result", OperationResult.SUCCESS.getValue());
            step.putExtra("message", matcher.group(1));
            context.sendBroadcast(step);
        }
    }
}
