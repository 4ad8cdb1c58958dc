/*
 * Opens a mail composer through an ACTION_SENDTO intent with a mailto uri for the address, and the
 * subject and body as extras.
 */
package con.tube.video.download.play;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MailIntents
{
    public static void sendEmail(Context context, String address, String subject, String text)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // NEW_TASK lets a context that is not an activity start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
