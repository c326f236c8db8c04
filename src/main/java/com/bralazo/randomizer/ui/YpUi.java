package com.bralazo.randomizer.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralazo.randomizer.R;

/**
 * Visual behavior of the "yp_" welcome layout in one place: sign text,
 * button, rings, doodles, night tint.
 *
 * Resource-safe: every lookup is guarded, so if a layout lacks a yp_ view
 * the call silently no-ops.
 *
 * NOTE: resource lookup uses identifier names rather than R.* fields, so
 * missing resources resolve to 0 instead of failing to compile.
 */
public final class YpUi {

    // ------------------------------------------------------------------
    // Small helpers
    // ------------------------------------------------------------------

    /** Resolve a resource by entry name and type, or 0 if absent. */
    private static int resId(View root, String name, String type) {
        Context c = root.getContext();
        // getIdentifier yields 0 for a name not found in this package, and every caller treats 0
        // as absent.
        return c.getResources().getIdentifier(name, type, c.getPackageName());
    }

    private static View find(View root, String idName) {
        if (root == null) return null;
        int id = resId(root, idName, "id");
        return id == 0 ? null : root.findViewById(id);
    }

    private static void tint(View root, String idName, int color) {
        View v = find(root, idName);
        // A view that is missing or not an ImageView is skipped rather than cast.
        if (v instanceof ImageView) {
            ((ImageView) v).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // ------------------------------------------------------------------
    // Hooks
    // ------------------------------------------------------------------

    /**
     * Which layout to inflate. The btn layout when enabled and present,
     * otherwise the base layout.
     */
    public static int layoutFor(Context ctx) {
        if (showBtn(ctx)) {
            int id = ctx.getResources().getIdentifier(
                    "activity_welcome_btn", "layout", ctx.getPackageName());
            // 0 means the btn layout isn't packaged, so the base layout is used even when the
            // preference is on.
            if (id != 0) return id;
        }
        return R.layout.activity_welcome;
    }

    /** Day/night tint of the word, cry and sign views. */
    public static void applyNight(View content, boolean isNight) {
        if (content == null) return;
        int word = isNight ? 0xFF333333 : 0xFFEEEEEE; // dark word : light word
        int sign = isNight ? 0xFF000000 : 0xFFFFFFFF; // dark sign : light sign
        tint(content, "yp_word", word);
        tint(content, "yp_cry", word);
        View s = find(content, "yp_sign");
        if (s instanceof TextView) ((TextView) s).setTextColor(sign);
    }

    /** Show/hide the button + rings from the stored btn preference. */
    public static void applyBtn(View content, Activity act) {
        if (content == null || act == null) return;
        View wrap = find(content, "yp_btn_wrap");
        // This returns before the preference is read, so a layout without the btn is never
        // touched.
        if (wrap == null) return; // layout without the btn — nothing here to wire
        if (!showBtn(act)) {
            wrap.setVisibility(View.GONE);
            return;
        }
        wrap.setVisibility(View.VISIBLE);

        View btn = find(content, "yp_btn");
        // tapToPlay exists only on WelcomeActivity, so other activities get no click handler.
        if (btn != null && act instanceof WelcomeActivity) {
            btn.setOnClickListener(new TapToPlayListener((WelcomeActivity) act));
        }
        ring(content, "yp_ring1", "yp_ring");
        ring(content, "yp_ring2", "yp_ring2");
    }

    // ------------------------------------------------------------------
    // Pieces
    // ------------------------------------------------------------------

    private static void ring(View root, String idName, String animName) {
        View v = find(root, idName);
        if (v == null) return;
        int anim = resId(root, animName, "anim");
        // With the animation missing, the ring stays visible but doesn't move.
        if (anim == 0) return;
        v.startAnimation(AnimationUtils.loadAnimation(root.getContext(), anim));
    }

    /**
     * Swap the sign text by gate. A gate containing "מסע" or "journey" shows
     * Enjoy Your Trip; anything else, including a null gate, shows Word of Sister.
     */
    public static void setSign(View content, String gateId) {
        if (content == null) return;
        View v = find(content, "yp_sign");
        if (!(v instanceof TextView)) return;
        TextView sign = (TextView) v;
        String sign2 = "Word of Sister";
        if (gateId != null) {
            // Lower-casing lets "Journey" or "JOURNEY" match too, and it uses the default locale.
            String g = gateId.toLowerCase();
            if (g.contains("מסע") || g.contains("journey")) {
                sign2 = "Enjoy Your Trip";
            }
        }
        sign.setText(sign2);
    }

    /**
     * Pick one of the 17 doodles and put it on a random side; no-op if the
     * drawable or either side view is missing.
     */
    public static void randomDoodle(View content) {
        if (content == null) return;
        // random() stays below 1, so 0.999 * 17 = 16.98, which truncates to 16, plus 1 gives 17.
        int idx = 1 + (int) (Math.random() * 17); // 1..17
        int res = resId(content, "yp_doodle_" + idx, "drawable");
        if (res == 0) return;
        View l = find(content, "yp_doodle_l");
        View r = find(content, "yp_doodle_r");
        // Both sides are required because one is shown and the other hidden.
        if (l == null || r == null) return;
        View show = (Math.random() < 0.5) ? l : r; // random side
        View hide = (show == l) ? r : l;
        ((ImageView) show).setImageResource(res);
        show.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the hidden side's space, so the layout doesn't shift when the side
        // changes.
        hide.setVisibility(View.INVISIBLE);
    }

    // ------------------------------------------------------------------
    // Btn toggle
    // ------------------------------------------------------------------

    public static boolean showBtn(Context ctx) {
        // This defaults to true, so the button shows until the first toggle stores false.
        return ctx.getSharedPreferences("yp_settings", Context.MODE_PRIVATE)
                .getBoolean("show_btn", true);
    }

    /** Long-press the lockup to toggle btn mode and recreate. */
    public static void setupToggle(Activity act) {
        View lockup =
                find(act.getWindow().getDecorView(), "yp_lockup");
        // The search covers the whole window, so the lockup can sit anywhere in the content.
        if (lockup != null) lockup.setOnLongClickListener(new YpModeToggle(act));
    }

    public static void toggleBtn(Activity act) {
        // With nothing stored yet, the first toggle reads true and writes false.
        boolean next = !showBtn(act);
        // commit writes synchronously, so the flipped value is already stored when recreate
        // rebuilds the activity.
        act.getSharedPreferences("yp_settings", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("show_btn", next)
                .commit();
        act.recreate();
    }
}
