/*
 * Static helpers that show licence information in dialogs and open web pages. show() builds a
 * scrollable dialog with a licence summary and three buttons: two load bundled text files from the
 * licenses asset folder into a second dialog, and one opens the source page through open(). open()
 * starts a browsable VIEW intent and, when no app can handle it, shows the address in a dialog
 * instead.
 */
package com.ralraren.voip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** User-visible privacy and AGPLv3 information. */
final class LegalInfo {
    static final String PRIVACY = "https://vantora.example/voip/privacy-policy/";
    static final String DELETE = "https://vantora.example/voip/delete-account/";
    static final String SOURCE = "https://vantora.example/voip/open-source/0.1.15/";
    private LegalInfo() {}

    /**
     * The BROWSABLE category limits the match to apps that accept web links; if none is found, the
     * address is shown so the user can copy it.
     */
    static void open(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException exception) {
            new AlertDialog.Builder(activity).setTitle("Open in your browser")
                    .setMessage("Install or enable a browser to visit:\n" + url)
                    .setPositiveButton("Close", null).show();
        }
    }

    static void show(Activity activity) {
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        // 20 dp of padding converted to pixels, e.g. 60 px at density 3.
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView intro = new TextView(activity); intro.setTextSize(15); intro.setTextColor(0xff192438);
        intro.setText("Vantora VoIP\nCopyright © 2026 Vantora Ltd\n\n" +
                "This app is free software under the GNU Affero General Public License version 3. " +
                "You may use, study, modify and redistribute it under that licence. It comes WITHOUT " +
                "ANY WARRANTY, to the extent permitted by law. Third-party components retain their own notices and licences.");
        // Selectable text lets the user copy the notice.
        intro.setTextIsSelectable(true); root.addView(intro);
        // Each action runs only when its button is tapped, opening its dialog above this one.
        addButton(activity, root, "Read AGPLv3 licence", () -> text(activity,"GNU AGPLv3","AGPL-3.0.txt"));
        addButton(activity, root, "Third-party notices", () -> text(activity,"Third-party notices","THIRD-PARTY-NOTICES.txt"));
        addButton(activity, root, "Source code and build instructions", () -> open(activity,SOURCE));
        ScrollView scroll = new ScrollView(activity); scroll.addView(root);
        new AlertDialog.Builder(activity).setTitle("Open-source licences").setView(scroll)
                .setPositiveButton("Close", null).show();
    }
    private static void addButton(Activity activity, LinearLayout root, String label, Runnable action) {
        Button button = new Button(activity); button.setAllCaps(false); button.setText(label);
        button.setOnClickListener(v -> action.run()); root.addView(button,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    /**
     * Reads the whole asset through an 8 KB buffer and decodes it as UTF-8; a missing file or read
     * error shows a message pointing to the source page, and both streams are closed either way.
     */
    private static void text(Activity activity, String title, String asset) {
        String body; try (InputStream stream = activity.getAssets().open("licenses/" + asset);
                                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int count;
            while ((count = stream.read(buffer)) != -1) out.write(buffer, 0, count);
            body = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException error) { body = "Licence text is unavailable. Visit " + SOURCE; }
        TextView view = new TextView(activity); view.setText(body); view.setTextSize(13);
        view.setTextColor(0xff192438); view.setTextIsSelectable(true);
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(activity); scroll.addView(view);
        new AlertDialog.Builder(activity).setTitle(title).setView(scroll)
                .setPositiveButton("Close", null).show();
    }
}
