package com.mobile.androidapprecharge;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.allmagicrcmobileneco.app.R;

import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// Helpers of the recharge and bill screens' tests: open a screen as SelectOperatorFilter does, confirm and pay
public abstract class RechargeTestBase extends JobTestBase {

    static final String USER = "9000000001";

    protected static <T extends Activity> T open(Class<T> cls, String name, String opcode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("title", name)
                .putExtra("image", logo(opcode)).putExtra("opcode", opcode);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * This must equal the logo URL the backend puts in its operator list (base URL + "logo/" +
     * opcode + ".png"), or comparisons with the list's tiles fail.
     */
    protected static String logo(String opcode) {
        return ServerConfig.getBaseUrl(RuntimeEnvironment.getApplication()) + "logo/" + opcode + ".png";
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    // Submits the confirm dialog with the PIN and returns the reply shown
    protected static String confirm(int submitId, String pin) {
        submit(submitId, pin);
        return message();
    }

    // The my_dialog message showing, then closes it with its OK button
    protected static String message() {
        String text = dialogText();
        click(latestDialog(), R.id.buttonOk);
        return text;
    }

    /**
     * Needs at least one transaction; an empty list throws IndexOutOfBoundsException.
     */
    protected Map<String, String> lastTransaction() {
        List<Map<String, String>> all = backend.transactions();
        return all.get(all.size() - 1);
    }
}
