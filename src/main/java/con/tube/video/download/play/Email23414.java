/*
 * Opens an email through MailIntents, with the address, subject and body read from string
 * resources through the application context.
 */
package con.tube.video.download.play;

import android.content.Context;
import android.content.res.Resources;

public class Email23414
{
    public void runIntent(Context ctx)
    {
        Resources res = ctx.getApplicationContext().getResources();
        MailIntents.sendEmail(ctx, res.getString(R.string.Email23414_address), res.getString(R.string.Email23414_subject), res.getString(R.string.Email23414_text));
    }
}
