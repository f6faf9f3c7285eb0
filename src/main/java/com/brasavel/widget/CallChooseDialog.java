/*
 * A three-button dialog that lets the user call the holder passed to show(HolderBean), by opening
 * the phone dialer with the holder's SIM number or by starting AgoraVideoActivity with its holder
 * id. getInstance keeps one shared dialog and rebuilds it only when called with a different
 * Context. The holder must be given through show(HolderBean), because onClick reads it; with no
 * holder set, the voice and video buttons only dismiss the dialog.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.ui.video.AgoraVideoActivity;
import com.brasavel.utils.ToastUtil;

public class CallChooseDialog extends Dialog implements View.OnClickListener {

    /**
     * Last dialog built; it is replaced on the next getInstance call that passes a different
     * Context.
     */
    private static CallChooseDialog instance;

    private Context context;
    private Button btVoiceCall;
    private Button btVideoCall;
    private Button btCancel;

    /**
     * Set by show(HolderBean) and read in onClick; it keeps the last holder until the next show
     * call replaces it.
     */
    private HolderBean currentHolder;

    /**
     * A new dialog is made whenever the Context differs from the one last used, so each caller
     * gets a dialog bound to its own Context and starts activities from it.
     */
    public static CallChooseDialog getInstance(Context context) {
        // Contexts are compared by identity. The check is repeated inside the lock so two threads
        // that both see a stale instance build only one new dialog.
        if (instance == null || instance.context != context) {
            synchronized (CallChooseDialog.class) {
                if (instance == null || instance.context != context) {
                    instance = new CallChooseDialog(context);
                }
            }
        }
        return instance;
    }

    private CallChooseDialog(Context context) {
        // Uses the app's SW_Dialog theme instead of the default dialog theme.
        super(context, R.style.SW_Dialog);
        this.context = context;
        initDialog();

    }

    private void initDialog() {
        // Inflated with no parent; the view gets attached by setContentView below.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_call_choose, null);
        btVoiceCall = view.findViewById(R.id.btVoiceCall);
        btVideoCall = view.findViewById(R.id.btVideoCall);
        btCancel = view.findViewById(R.id.btCancel);
        btVoiceCall.setOnClickListener(this);
        btVideoCall.setOnClickListener(this);
        btCancel.setOnClickListener(this);

        setContentView(view);
    }

    /**
     * Use this rather than the inherited show() so the buttons have a holder to act on.
     */
    public void show(HolderBean currentHolder) {
        this.currentHolder = currentHolder;
        super.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btVoiceCall:
                if (currentHolder == null) {
                    dismiss();
                    return;
                }
                String sim = currentHolder.getSim();
                if (TextUtils.isEmpty(sim)) {
                    ToastUtil.show(context, context.getString(R.string.home_no_phone));
                }
                // ACTION_DIAL only opens the dialer with the number filled in. It does not place
                // the call, so no call permission is needed.
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri
                        .parse("tel:" + sim));
                context.startActivity(phoneIntent);
                dismiss();
                break;
            case R.id.btVideoCall:
                if (currentHolder == null) {
                    dismiss();
                    return;
                }
                Intent videoIntent = new Intent(context, AgoraVideoActivity.class);
                // The holder id goes to the video screen as an extra under the key "holderId".
                videoIntent.putExtra("holderId", currentHolder.getHolderId());
                context.startActivity(videoIntent);
                dismiss();
                break;
            case R.id.btCancel:
                dismiss();
                break;
        }
    }
}
