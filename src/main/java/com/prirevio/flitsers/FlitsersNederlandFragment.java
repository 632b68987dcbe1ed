/*
 * Base fragment that gives subclasses the application object, toasts, an options dialog and the
 * device's Android ID.
 */
package com.prirevio.flitsers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

public class FlitsersNederlandFragment extends Fragment {

    private FlitsApp app;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The application is cached only once the view exists; toast, getApplication and
        // getAndroidId depend on it, so calling them earlier finds it null.
        app = (FlitsApp) getActivity().getApplication();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("NO CRASH", "MKAY?");
    }

    public void showOptionsDialog(String title, CharSequence[] options, DialogInterface.OnClickListener onClick) {
        // dialogs need an activity context, the application context has no window token
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setItems(options, onClick)
                .create()
                .show();
    }

    protected final void toast(int res) {
        toast(res, false);
    }

    protected final void toast(int res, boolean shortToast) {
        // Long toast unless shortToast is true; it is shown with the application context rather
        // than the activity.
        Toast.makeText(app, res, shortToast ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    protected final FlitsApp getApplication() {
        return app;
    }

    protected final String getAndroidId() {
        // Reads Settings.Secure.ANDROID_ID through the application's content resolver.
        return Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
