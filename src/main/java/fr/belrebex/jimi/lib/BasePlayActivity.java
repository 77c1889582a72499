/*
 * Base activity shared by the free-note, chord and song play screens. Static fields hold the
 * current instance of each mode, so opening one mode finishes the other two. onCreate initialises
 * the platform, picks a startup dialog from a per-day launch counter and a random draw, shows the
 * what's-new dialog when the stored version differs, snapshots the ads and skin settings, and then
 * calls the subclass's reloadSettings(). Dialogs use the managed showDialog pair: onCreateDialog
 * builds each dialog once per id, and onPrepareDialog fills in the message each time it is shown.
 * onPrepareOptionsMenu rebuilds the menu from PreferenceStore values and GuitarSkin.transpose, and
 * onResume reloads the settings when the snapshot no longer matches the preferences.
 */
package fr.belrebex.jimi.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.main.CommonUtils;
import app.main.PromoCodeUtils;

import fr.belrebex.lib.AndroidUtils;
import fr.belrebex.lib.CrashReporter;
import fr.belrebex.lib.InfoActivity;
import fr.belrebex.lib.Platform;
import fr.belrebex.lib.PromoActivity;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import app.main.LayoutIds;

/**
 * Abstract because each play mode must supply reloadSettings(); the shared menu, dialog and
 * lifecycle handling stays here, and onPrepareOptionsMenu picks the menu groups to show with
 * instanceof checks on the concrete subclass.
 */
public abstract class BasePlayActivity extends Activity
{
    // Activité du mode notes en cours, s'il y en a une.
    static FreePlayActivity freePlayActivity;
    // Idem avec les accords.
    static ChordPlayActivity chordPlayActivity;
    // Idem avec les morceaux.
    static SongPlayActivity songPlayActivity;

    protected static Set openActivities = new HashSet();

    // message affiché par les dialogues 3 et 8.
    protected String dialogMessage;

    /**
     * Used only by showPromoDialogs, where nextInt(Integer.MAX_VALUE) yields a non-negative value,
     * so the % 8 and % 2 tests there never see a negative remainder.
     */
    private Random random = new Random();

    /**
     * Reset to false both in onResume and in onPrepareOptionsMenu, so leaving the screen or
     * opening the menu between two back presses starts the confirmation over.
     */
    private boolean backPressedOnce; // true après un premier appui sur back.

    // valeurs mémorisées pour détecter un changement de réglage au retour sur l'activité.
    private boolean adsEnabled;
    private int skinNumber;
    private String skinName;

    /** True si la largeur d'écran vaut au moins 480. */
    static boolean isTablet(Context context)
    {
        // Width in dp, not pixels: a 480 dp wide screen qualifies and a 479 dp one does not.
        // shouldShowAds depends on this, so ads never appear on narrower screens whatever the
        // preference says.
        return AndroidUtils.getScreenWidthDp(context) >= 480;
    }

    // Date limite d'utilisation à l'essai.
    private static final long trialDeadline = new GregorianCalendar(2013, 4, 16).getTimeInMillis();

    /**
     * Called at the end of onCreate and again from onResume after the skin bitmaps are released,
     * so implementations must be able to run more than once on the same instance.
     */
    protected abstract void reloadSettings();

    /** Affiche les différentes boites de dialogues concernant
     * demande de rating, de don et de promotion chargées au démarrage.
     * Teste la date limite d'utilisation à l'essai.
     */
    private void showPromoDialogs()
    {
        // S'il n'a pas encore répondu et qu'il n'a pas dépassé
        // le délai d'utilisation à l'essai.
        boolean trialMode= !PreferenceStore.getBoolean(StringIds.prefTrialDone) &&
                           System.currentTimeMillis() < trialDeadline;
        // valeur aléatoire servant à choisir le dialogue à faire apparaitre
        int numDialog = 0;
        // On the very first run no day is stored yet, so numDialog stays 0 and the choice below is
        // not random. The stored day is read here before it is overwritten further down.
        if (!PreferenceStore.getString(StringIds.prefLastLaunchDay).isEmpty())
            numDialog = random.nextInt(Integer.MAX_VALUE);
        // nb de jours de lancement de l'appli
        int launchCount= PreferenceStore.getInt(StringIds.prefLaunchCount);
        // date du dernier lancement
        String rateDate = PreferenceStore.getString(StringIds.prefLastLaunchDay);
        // date du jour
        String today;
        // Builds a year-month-day key with a 1-based month and no zero padding, so the ninth day
        // of the third month gives a key ending in "-3-9". The key is only ever compared for
        // equality with the previous key.
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DATE);
        today = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" +  day;
        // The counter therefore counts distinct days of use, not launches: three launches on the
        // same day raise launchCount by one, and only the first of them sees todayLaunch true.
        boolean todayLaunch = rateDate.isEmpty() || !rateDate.equals(today);
        if (todayLaunch)
        {
            ++launchCount;
            PreferenceStore.setInt(StringIds.prefLaunchCount, launchCount);
        }
        // Always stored, even when unchanged, so the next launch on the same day compares equal
        // and does not count again.
        PreferenceStore.setString(StringIds.prefLastLaunchDay, today);
        // The main package gets no rating, promo or full-version dialogs. There, only the trial
        // warning (dialog 12) can appear, and only when trialMode holds and numDialog is even,
        // which includes the non-random 0 of the first run.
        if (!BaseApplication.isMainPackage())
        {
            // On the three stores tested next, once launchCount exceeds 3 (a fourth distinct day),
            // the non-cancelable full-version dialog 6 is shown on every launch and nothing else
            // follows.
            Platform.Store store = Platform.store;
            // pas de pub ni de promo sur ces plateformes
            if ((store == Platform.Store.Opera
                 || store == Platform.Store.Samsung
                 || store == Platform.Store.SlideME)
                && (launchCount > 3 || launchCount > 6))
            {
                showDialog(6);
                return;
            }
            // All other stores except Store.Google can get the promo screen or one of the random
            // dialogs below. On Store.Google, outside the main package, nothing is shown.
            if (store != Platform.Store.Google)
            {
                // The promo activity opens only on the first launch of a day, after three days of
                // use, and only when the day of the month is divisible by 3 (3, 6, ..., 30). On
                // day 9 it opens; on day 10 the method falls through to the random dialog.
                if (launchCount > 3 && todayLaunch)
                {
                    // un jour sur trois
                    if (day % 3 == 0)
                    {
                        startActivity(new Intent(this, PromoActivity.class));
                        return;
                    }
                }
                if (launchCount > 1)
                {
                    // Only remainders 0–3 show a dialog, so about half of the draws show nothing.
                    // For example, numDialog 13 gives 5 (no dialog) and 10 gives 2 (evaluate
                    // dialog 7). Remainder 0 gives the trial warning while trialMode holds, and
                    // the rating dialog 4 otherwise.
                    switch (numDialog % 8)
                    {
                        case 0:
                            // en mode essai, c'est l'avertissement d'essai qui est affiché.
                            showDialog(trialMode ? 12 : 4);
                            return;
                        case 1:
                            showDialog(4);
                            return;
                        case 2: // EVALUATE
                            showDialog(7);
                            return;
                        case 3: // MOTIVATION
                            showDialog(10);
                            return;
                    }
                }
            }
        }
        else if (trialMode && numDialog % 2 == 0)
        {
            // Avertissement sur la fin de la période d'essai.
            showDialog(12);
        }
    }

    /** Mémorise la transposition demandée. */
    private void applyMenuSelection(int itemId)
    {
        // Maps the thirteen transpose menu ids to the values 0–12 of the static
        // GuitarSkin.transpose, which every activity sharing the skin sees. Any other id resets it
        // to 0. The content view is then invalidated so the fretboard redraws with the new offset.
        if (itemId == ViewIds.transpose0)
            GuitarSkin.transpose = 0;
        else if (itemId == ViewIds.transpose1)
            GuitarSkin.transpose = 1;
        else if (itemId == ViewIds.transpose2)
            GuitarSkin.transpose = 2;
        else if (itemId == ViewIds.transpose3)
            GuitarSkin.transpose = 3;
        else if (itemId == ViewIds.transpose4)
            GuitarSkin.transpose = 4;
        else if (itemId == ViewIds.transpose5)
            GuitarSkin.transpose = 5;
        else if (itemId == ViewIds.transpose6)
            GuitarSkin.transpose = 6;
        else if (itemId == ViewIds.transpose7)
            GuitarSkin.transpose = 7;
        else if (itemId == ViewIds.transpose8)
            GuitarSkin.transpose = 8;
        else if (itemId == ViewIds.transpose9)
            GuitarSkin.transpose = 9;
        else if (itemId == ViewIds.transpose10)
            GuitarSkin.transpose = 10;
        else if (itemId == ViewIds.transpose11)
            GuitarSkin.transpose = 11;
        else if (itemId == ViewIds.transpose12)
            GuitarSkin.transpose = 12;
        else
            GuitarSkin.transpose = 0; // transposition "normale".

        // redessine le contenu avec la nouvelle transposition
        findViewById(android.R.id.content).invalidate();
    }

    /** Lance l'application avec l'écran pour accords. */
    public static void openChordPlay(Context context)
    {
        // Finishes and forgets the free-note and song screens so that only the chord mode stays
        // alive. A null reference means that mode is not open and is skipped.
        if (BasePlayActivity.freePlayActivity != null)
        {
            BasePlayActivity.freePlayActivity.finish();
            BasePlayActivity.freePlayActivity = null;
        }
        if (BasePlayActivity.songPlayActivity != null)
        {
            BasePlayActivity.songPlayActivity.finish();
            BasePlayActivity.songPlayActivity = null;
        }
        Intent intent = new Intent(context, ChordPlayActivity.class);
        // With REORDER_TO_FRONT, an existing ChordPlayActivity in the task is brought forward
        // instead of a second instance being created. The play mode stored next is what
        // onPrepareOptionsMenu reads to decide whether the guitar list item is visible.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // mémorise le mode de l'activité appelée.
        PreferenceStore.setString(StringIds.prefPlayMode, PreferenceStore.getResourceText(StringIds.playModeChord));

        context.startActivity(intent);
    }

    /** Lance l'application avec l'écran morceaux. */
    public static void openSongPlay(Context context, Uri songUri, String title)
    {
        // Same hand-off as openChordPlay, here closing the free-note and chord screens before
        // showing the song screen.
        if (BasePlayActivity.freePlayActivity != null)
        {
            BasePlayActivity.freePlayActivity.finish();
            BasePlayActivity.freePlayActivity = null;
        }
        if (BasePlayActivity.chordPlayActivity != null)
        {
            BasePlayActivity.chordPlayActivity.finish();
            BasePlayActivity.chordPlayActivity = null;
        }
        Intent intent = new Intent(context, SongPlayActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The menu calls this with null uri and title, so the intent then carries neither data nor
        // the "EXTRA_TITLE" extra, and the song screen gets only the reorder flag.
        if (songUri != null)
            intent.setData(songUri);
        if (title != null)
            intent.putExtra("EXTRA_TITLE", title);
        // mémorise le mode de l'activité appelée.
        PreferenceStore.setString(StringIds.prefPlayMode, PreferenceStore.getResourceText(StringIds.playModeSong));
        context.startActivity(intent);
    }

    /** Lance l'application avec le mode "notes simple". */
    public static void openFreePlay(Context context)
    {
        // Same hand-off as the other two, closing the chord and song screens. Storing playModeFree
        // here makes the guitar list item visible at the next menu preparation.
        if (BasePlayActivity.chordPlayActivity != null)
        {
            BasePlayActivity.chordPlayActivity.finish();
            BasePlayActivity.chordPlayActivity = null;
        }
        if (BasePlayActivity.songPlayActivity != null)
        {
            BasePlayActivity.songPlayActivity.finish();
            BasePlayActivity.songPlayActivity = null;
        }
        Intent intent = new Intent(context, FreePlayActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // mémorise le mode de l'activité appelée.
        PreferenceStore.setString(StringIds.prefPlayMode, PreferenceStore.getResourceText(StringIds.playModeFree));

        context.startActivity(intent);
    }

    /** Renvoie la hauteur de la zone d'affichage de la pub. */
    protected int getBannerHeight()
    {
        // Hauteur de la guitare mise à la largeur de l'écran.
        Rect frame = new Rect();
        // Fills frame with the visible area below the action bar; both helpers here take it as the
        // reference size.
        AndroidUtils.getVisibleFrameBelowActionBar(this, frame);
        Rect skinBounds = GuitarSkin.getInstance().getBounds(this, shouldShowAds());
        // Scales the skin's height to the frame width. The value returned is frame height minus
        // one third of that scaled height. For example, a 800×1000 frame and 400×300 skin bounds
        // give a scaled height of 600, so 0.6666667×600 + 1000 − 600 = 800 px for the ad area.
        float visibleHalfGuitarHeight = (float) frame.width() * skinBounds.height() / skinBounds.width();
        // La zone de pub garde 2/3 de cette hauteur.
        return (int)(0.6666667F * visibleHalfGuitarHeight + frame.height() - visibleHalfGuitarHeight);
    }

    /** Charge la vue pour la publicité. */
    protected final View createAdView()
    {
        LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root view has no layout parameters of its own. Only the
        // inner ad layout, whose parameters come from its RelativeLayout parent in the layout
        // file, is resized below.
        View adView = li.inflate(LayoutIds.adView, null);
        // image de la guitare
        ((ImageView) adView.findViewById(ViewIds.adImage)).setImageBitmap(GuitarSkin.getInstance().getBitmap(this, true));
        // ajustement de la largeur de la zone de la publicité.
        LinearLayout mainAdLayout =(LinearLayout) adView.findViewById(ViewIds.adLayout);
        RelativeLayout.LayoutParams mainAdLayoutLp = (RelativeLayout.LayoutParams)mainAdLayout.getLayoutParams();
        // One third of the skin's size in x, expressed in the skin's bounds units. It is later
        // divided by the bounds width, which gives the fraction of the screen width the ad column
        // takes.
        float guitarScale = GuitarSkin.getInstance().getSize(this, shouldShowAds()).x / 3f;
        float guitarWidth = GuitarSkin.getInstance().getBounds(this, shouldShowAds()).width();
        Rect frame = new Rect();
        AndroidUtils.getVisibleFrameBelowActionBar(this, frame);
        // For example, a frame width of 900, a skin size x of 600 (third = 200) and a bounds width
        // of 400 give 900×200/400 = 450 px. The cast relies on the ad layout's parent being a
        // RelativeLayout.
        mainAdLayoutLp.width = (int) (frame.width() * guitarScale / guitarWidth);
        mainAdLayout.setLayoutParams(mainAdLayoutLp);
        return adView;
    }

    /** True si la pub doit être montrée sur cette activité. */
    protected boolean shouldShowAds()
    {
        // Both conditions are required. A tablet with the preference off shows no ads, and a phone
        // shows none whatever the preference says.
        return isTablet(this) && PreferenceStore.getBoolean(StringIds.prefShowAds);
    }

    /** Traite le retour de la demande 230866. */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Only request code 230866 is handled. Any other code just goes through super.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 230866:
                // A result other than RESULT_OK, including a cancel, closes this screen. Success
                // hands control to Platform.onRequestGranted with this activity.
                if (resultCode != RESULT_OK)
                    // demande refusée : on finit l'activité.
                    finish();
                else
                    Platform.onRequestGranted(this);
                break;
            }
    }

    /** Gère le double appui sur la touche "back". */
    @Override
    public void onBackPressed()
    {
        // The first press only shows the "press again" toast and consumes the event. The second
        // press runs the normal back behaviour and then the suspend call, which pairs with the
        // restart call made in onResume.
        if (!backPressedOnce)
        {
            Toast.makeText(this, StringIds.pressBackAgain, Toast.LENGTH_SHORT).show();
            backPressedOnce = true;
            return;
        }
        super.onBackPressed();
        DolbyManager.suspend();
    }

    /** Création de l'activité. */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Assigned before Platform.init and the dialogs, so every later step of onCreate runs with
        // the crash reporter's context already set.
        CrashReporter.context = this;
        // The first argument is produced by CommonUtils.xorBase64String from an encoded literal
        // and BaseApplication.sequence. This call comes before showPromoDialogs, which reads
        // Platform.store.
        Platform.init(this, CommonUtils.xorBase64String("PZcjFWl2CxwIsRH9+hgjNlh+DRagNlZ7PZcjPVv5DBQi+DsT99KaDwZrXaOhqPEbftV851BMeULfaXF5JooaU9aQgwzL0YbkoIL69SAYXWh9Xqrz6OC4cT8LnQgj4gmYVh4gwjEuG1oFLvhS2X5SmY4jyS4lDjBAYZaudxdOXfWynfrU8qWEcI+bk0bEJ7Z+8wE1QRwcBHFRE82tAvaGQC7SwzGG/+02E4Tm4geaRpFNDhYNQbUl+SbxP9uSosZC37fbKkSiRJIMKMnFsenE4zK/XIjLSrEg2/4zsBhpN/+faLR5iWEAshR5pPSa6QKnuE2bvehtOO7Fm1Vj+l//b98A0F0YGEs6sG1PUGW2Pj52voFcB8eEE7QCY8X2Cj9NYBchNll6",
                BaseApplication.sequence));

        // Runs before the version check, so a what's-new dialog can be queued on the same launch
        // as a promo or trial dialog.
        showPromoDialogs();

        // Mise à jour de la version mémorisée (affiche les nouveautés si elle a changé)
        String savedVersion = PreferenceStore.getString(StringIds.prefVersionName);
        // On the first run, the version is only stored and no dialog is shown. On later runs a
        // changed version shows dialog 2 and records the new version. On the two excluded stores
        // the stored version is left unchanged, so the comparison stays unequal on each start.
        if (savedVersion == null || savedVersion.equals(""))
            PreferenceStore.setString(StringIds.prefVersionName, BaseApplication.getVersionName());
        else if (!BaseApplication.getVersionName().equals(savedVersion)
                    && Platform.store != Platform.Store.Kidoz
                    && Platform.store != Platform.Store.Fuhu)
        {
            showDialog(2);
            PreferenceStore.setString(StringIds.prefVersionName, BaseApplication.getVersionName());
        }

        // mémorise les réglages pour détecter leur changement dans onResume()
        adsEnabled = PreferenceStore.getBoolean(StringIds.prefShowAds);
        // onResume() compares these two against the stored preferences.
        skinNumber = PreferenceStore.getInt(StringIds.prefSkinNumber);
        skinName = PreferenceStore.getString(StringIds.prefSkinName);
        // Called after the three snapshot fields are set, so onResume compares the preferences
        // against exactly the values this load used.
        reloadSettings();
    }

    /** Renvoie la boite de dialogue demandée. */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // A single builder is configured per call; every case returns its own dialog. Ids not
        // listed fall through to super at the end.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id)
        {
            case 1:
                return AndroidUtils.createTextDialog(this, BaseApplication.getAboutText());
            case 2:
            {
                // information : mise à jour
                builder.setIcon(android.R.drawable.ic_dialog_info);
                // affichage du titre selon la langue utilisée par le téléphone.
                String language = Locale.getDefault().getLanguage();
                // For any default language other than English or French, the English language
                // name, rendered in the device language by getDisplayLanguage(), is appended in
                // parentheses. A German device thus gets the title followed by " (Englisch)".
                if (!language.equals("en") && !language.equals("fr"))
                    builder.setTitle(getResources().getString(StringIds.whatsNewTitle) +
                                   " (" + Locale.ENGLISH.getDisplayLanguage() + ")");
                else
                    builder.setTitle(StringIds.whatsNewTitle);
                // affichage du texte
                builder.setMessage(AndroidUtils.readPlainTextAsHtml(getResources().openRawResource(RawIds.whatsNew)));
                builder.setNeutralButton(StringIds.ok, null);
                return builder.create();
            }
            case 3: // message fixé dans onPrepareDialog().
            {
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(StringIds.errorTitle);
                // An empty placeholder message, so the dialog is built with a message area that
                // onPrepareDialog fills with dialogMessage on each display.
                builder.setMessage("");
                builder.setNeutralButton(StringIds.ok, null);
                return builder.create();
            }
            case 4: // lien vers le market.
            {
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle(StringIds.rateTitle);
                builder.setMessage(StringIds.rateMessage);
                builder.setPositiveButton(StringIds.goToMarket, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Opens the store page for BaseApplication.baseAppId; "not now" simply
                        // dismisses the dialog.
                        InfoActivity.market(BasePlayActivity.this, BaseApplication.baseAppId);
                    }
                });
                builder.setNegativeButton(StringIds.notNow, null);
                return builder.create();
            }
            case 5:
                return BaseApplication.buildAboutDialog(this, builder);
            case 6: // version "écourtée" nécessitant l'achat de la version complète pour jouer plus longtemps
            {
                // Not cancelable, so the back key cannot close it; the user must pick a button.
                // Its message is built in onPrepareDialog from the launch count.
                builder.setCancelable(false);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(StringIds.fullVersionTitle);
                builder.setMessage("");
                builder.setPositiveButton(StringIds.goToMarket, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        InfoActivity.market(BasePlayActivity.this, BaseApplication.baseAppId);
                        finish();
                    }
                });
                builder.setNegativeButton(StringIds.notNow, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // "Not now" closes the activity only after six distinct days of use. On
                        // days four to six the user can still dismiss the dialog and play.
                        if (PreferenceStore.getInt(StringIds.prefLaunchCount) > 6) finish();
                    }
                });
                return builder.create();
            }
            case 7: // Évaluer l'application
            {
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(StringIds.evaluateTitle);
                builder.setMessage(StringIds.evaluateMessage);
                builder.setPositiveButton(StringIds.ok, null);
                return builder.create();
            }
            case 8: // dons
            case 10: // motivation
            {
                builder.setIcon(android.R.drawable.ic_dialog_info);
                // Dialogs 8 and 10 share this layout: a blank title and an empty message, which
                // onPrepareDialog replaces with dialogMessage or a random quote.
                builder.setTitle(" ");
                builder.setMessage("");
                builder.setNeutralButton(StringIds.ok, null);
                return builder.create();
            }
            case 9:
                // The promo code dialog is built by PromoCodeUtils; it is opened from the file
                // import item when the promo is not yet activated.
                return PromoCodeUtils.createPromoDialog(this);
            case 11: // contact
            {
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle(StringIds.contactTitle);
                builder.setMessage(getResources().getString(StringIds.contactMessage) + "\n"
                                   + getResources().getString(StringIds.contactAddress) + " support@guitar-app.example");
                builder.setPositiveButton(StringIds.ok, null);
                return builder.create();
            }
            case 12: // fin de la période d'essai
            {
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle("We Need You!");
                // Integer division by the milliseconds in a day truncates toward zero, then 1 is
                // added. With 36 hours left this gives 1 + 1 = 2, and with less than one day left
                // it gives 1.
                long daysLeft = (trialDeadline - System.currentTimeMillis()) / (1000 * 60 * 60 * 24) + 1;
                builder.setMessage(String.format(getResources().getString(StringIds.trialDaysLeft), daysLeft));

                builder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Opens the trial URL and records prefTrialDone. That turns trialMode off
                        // in showPromoDialogs for later launches. Closing the dialog any other way
                        // records nothing.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(StringIds.trialUrl))));
                        PreferenceStore.setBoolean(StringIds.prefTrialDone, true);
                    }
                });
                return builder.create();
            }
        }
        return super.onCreateDialog(id);
    }

    /** Lance la création du menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Menu inflation goes through Platform; returning true makes the menu show.
        Platform.createOptionsMenu(this, MenuIds.main, menu);
        return true;
    }

    /** Libère les ressources de la plateforme. */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Called after super.onDestroy(), so the platform resources are released last.
        Platform.destroy(this);
    }

    /** Execute l'action liée au menu sélectionné. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == ViewIds.itemMarket)
        {
            // retour au market
            InfoActivity.market(this, BaseApplication.baseAppId);
            return true;
        }
        else if (itemId == ViewIds.itemModeFree)
        {
            // Selecting the mode already checked does nothing. Otherwise the item is checked and
            // the matching open method finishes the other screens.
            if (item.isChecked()) return true;
            item.setChecked(true);
            BasePlayActivity.openFreePlay(this);
            return true;
        }
        else if (itemId == ViewIds.itemModeChord)
        {
            if (item.isChecked()) return true;
            item.setChecked(true);
            BasePlayActivity.openChordPlay(this);
            return true;
        }
        else if (itemId == ViewIds.itemModeSong)
        {
            if (item.isChecked()) return true;
            item.setChecked(true);
            // Opens the song screen with no uri and no title, so the intent carries neither.
            BasePlayActivity.openSongPlay(this, null, null);
            return true;
        }
        else if (itemId == ViewIds.itemGuitarList)
        {
            Platform.startActivity(this, new Intent(this, GuitarListActivity.class));
            return true;
        }
        else if (itemId == ViewIds.transpose0
                 || itemId == ViewIds.transpose1
                 || itemId == ViewIds.transpose2
                 || itemId == ViewIds.transpose3
                 || itemId == ViewIds.transpose4
                 || itemId == ViewIds.transpose5
                 || itemId == ViewIds.transpose6
                 || itemId == ViewIds.transpose7
                 || itemId == ViewIds.transpose8
                 || itemId == ViewIds.transpose9
                 || itemId == ViewIds.transpose10
                 || itemId == ViewIds.transpose11
                 || itemId == ViewIds.transpose12)
        {
            // ajustement de la transposition de la guitare
            item.setChecked(true);
            // The transposition and redraw are done by applyMenuSelection; the checkmark set here
            // is also restored from GuitarSkin.transpose in onPrepareOptionsMenu.
            applyMenuSelection(item.getItemId());
            return true;
        }
        else if (itemId == ViewIds.itemSongList) // open song list
        {
            Platform.startActivity(this, new Intent(this, SongListActivity.class));
            return true;
        }
        else if (itemId == ViewIds.itemSongFile) // open file song
        {
            // Three outcomes: the promo code dialog for that distributor until its promo is
            // activated, the full-version dialog 5 for other non-main packages, and otherwise the
            // file picker.
            if (BaseApplication.isComputerBildDistributor() && !PromoCodeUtils.isPromoActivated(this))
            {
                // promo mode
                showDialog(9);
            }
            else if (!BaseApplication.isComputerBildDistributor() && !BaseApplication.isMainPackage())
            {
                // l'import est réservé à la version complète
                showDialog(5);
            }
            else
            {
                Intent songIntent = new Intent(this, SongFileActivity.class);
                // Définit le répertoire de démarrage de l'explorateur.
                String filePath = PreferenceStore.getString(StringIds.prefSongDirectory);
                // A saved directory is passed as a file: uri only if it still exists as a
                // directory. A missing or removed one leaves the picker to its default start.
                if (filePath != null && new File(filePath).isDirectory())
                    songIntent.setData(Uri.parse("file://" + filePath));
                startActivity(songIntent); // démarrage de l'explorateur (sans attendre de retour via onActivityResult()).
            }
            return true;
        }
        else if (itemId ==  ViewIds.itemSearch)
        {
            onSearchRequested();
            return true;
        }
        else if (itemId ==  ViewIds.itemSearchResults)
        {
            // On SDK levels from VANILLA_ICE_CREAM up the item does nothing; onPrepareOptionsMenu
            // also disables it there. The action string is built from the application's package
            // name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM)
                startActivity(new Intent(BaseApplication.getContext().getPackageName() + ".SearchActivity"));
            return true;
        }
        else if (itemId == ViewIds.itemInfo)
        {
            // Only for the Store.ToysRUs build is the about text shown as dialog 1; all others
            // open InfoActivity.
            if (Platform.store == Platform.Store.ToysRUs)
            {
                // boite à propos spécifique
                showDialog(1);
            }
            else
                startActivity(new Intent(this, InfoActivity.class));
            return true;
        }
        else if (itemId == ViewIds.itemPreferences)
        {
            Platform.startActivity(this, new Intent(this, GuitarPreferenceActivity.class));
            return true;
        }
        else if (itemId == ViewIds.itemTune) // tune guitar
        {
            startActivity(new Intent(this, TuneActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Arrête tout sur la guitare en cours d'utilisation. */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops everything playing on the shared skin when the screen leaves the foreground.
        GuitarSkin.getInstance().stopAll();
    }

    /** Permet de remplir le message des dialogues avant leur affichage. */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch (id)
        {
            case 3:
                // message donné depuis le code
                ((AlertDialog)dialog).setMessage(this.dialogMessage);
                break;
            case 6:
                // Each display recomputes the text from the current launch count. Count 4 gives
                // (4−3)%2 = 1, the odd message; 5 gives the even one; 7 or more gives the expired
                // message. Java's remainder of a negative number is negative, so counts below 3
                // would also take the even message.
                int launchCount = PreferenceStore.getInt(StringIds.prefLaunchCount);
                String finalMessage = getString(StringIds.fullVersionMessage);
                if (launchCount <= 6)
                {
                    finalMessage += "\n\n" +
                    // message alterné selon le nombre de lancements
                    (((launchCount - 3) % 2 == 1) ? getString(StringIds.fullVersionMessageOdd)
                                                  : getString(StringIds.fullVersionMessageEven));
                }
                else
                    finalMessage += "\n\n" + getString(StringIds.fullVersionExpired);
                ((AlertDialog)dialog).setMessage(finalMessage);
                break;
            case 8: // demande de don
                ((AlertDialog)dialog).setMessage(this.dialogMessage);
                break;
            case 10: // motivation avec citation
                ((AlertDialog)dialog).setMessage(BaseApplication.randomQuote());
                break;
            default: // pas de message à gérer.
                break;
        }
        super.onPrepareDialog(id, dialog);
    }

    /** Prépare le menu (en cachant si besoin l'item retour au market). */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Opening the menu cancels a pending first back press.
        backPressedOnce = false;

        // The return-to-market item is hidden in the main package and shown in every other one.
        AndroidUtils.setMenuItemVisible(menu, ViewIds.itemMarket, !BaseApplication.isMainPackage());

        // liste des guitares visible seulement en mode notes
        AndroidUtils.setMenuItemVisible(menu, ViewIds.itemGuitarList, PreferenceStore.getResourceText(StringIds.playModeFree).equals(PreferenceStore.getString(StringIds.prefPlayMode)));

        // coche la transposition active
        MenuItem transposeMenuItem = menu.findItem(ViewIds.itemTranspose);
        // Each findItem result is null-checked because a given menu may lack the item. A transpose
        // value outside 0–12 matches no case and leaves the submenu unchanged.
        if (transposeMenuItem != null)
        {
            Menu subMenu = transposeMenuItem.getSubMenu();
            switch (GuitarSkin.transpose)
            {
                case 0:
                    subMenu.findItem(ViewIds.transpose0).setChecked(true);
                    break;
                case 1:
                    subMenu.findItem(ViewIds.transpose1).setChecked(true);
                    break;
                case 2:
                    subMenu.findItem(ViewIds.transpose2).setChecked(true);
                    break;
                case 3:
                    subMenu.findItem(ViewIds.transpose3).setChecked(true);
                    break;
                case 4:
                    subMenu.findItem(ViewIds.transpose4).setChecked(true);
                    break;
                case 5:
                    subMenu.findItem(ViewIds.transpose5).setChecked(true);
                    break;
                case 6:
                    subMenu.findItem(ViewIds.transpose6).setChecked(true);
                    break;
                case 7:
                    subMenu.findItem(ViewIds.transpose7).setChecked(true);
                    break;
                case 8:
                    subMenu.findItem(ViewIds.transpose8).setChecked(true);
                    break;
                case 9:
                    subMenu.findItem(ViewIds.transpose9).setChecked(true);
                    break;
                case 10:
                    subMenu.findItem(ViewIds.transpose10).setChecked(true);
                    break;
                case 11:
                    subMenu.findItem(ViewIds.transpose11).setChecked(true);
                    break;
                case 12:
                    subMenu.findItem(ViewIds.transpose12).setChecked(true);
                    break;
            }
        }

        // options du mode activé
        MenuItem modeItem = menu.findItem(ViewIds.itemOptions);
        if (modeItem != null)
        {
            Menu modeSubMenu = modeItem.getSubMenu();
            // The concrete class picks exactly one of the three option groups to show. Anything
            // that is not a free-note or chord screen is treated as the song mode.
            if (this instanceof FreePlayActivity)
            {
                // pas de menu outils en mode notes
                menu.findItem(ViewIds.itemTools).setVisible(false);
                menu.findItem(ViewIds.itemModeFree).setChecked(true);
                modeSubMenu.setGroupVisible(ViewIds.groupFreeOptions, true);
                modeSubMenu.setGroupVisible(ViewIds.groupChordOptions, false);
                modeSubMenu.setGroupVisible(ViewIds.groupSongOptions, false);
                modeSubMenu.findItem(ViewIds.showSymbols).setChecked(PreferenceStore.getBoolean(StringIds.prefNoteSymbols));
                modeSubMenu.findItem(ViewIds.fretMarks).setChecked(PreferenceStore.getBoolean(StringIds.prefFretMarks));
                modeSubMenu.findItem(ViewIds.tapMode).setChecked(PreferenceStore.getBoolean(StringIds.prefTapMode));
            }
            else if (this instanceof ChordPlayActivity
                     || this instanceof AllChordPlayActivity)
            {
                // changement du nom de l'item "tools" en "chords"
                menu.findItem(ViewIds.itemTools).setTitle(StringIds.chords);
                // In the chord modes the tools item is renamed and its submenu emptied. The
                // fretboard option is hidden whenever ads are shown.
                menu.findItem(ViewIds.itemTools).getSubMenu().clear();
                menu.findItem(ViewIds.itemModeChord).setChecked(true);
                modeSubMenu.setGroupVisible(ViewIds.groupFreeOptions, false);
                modeSubMenu.setGroupVisible(ViewIds.groupChordOptions, true);
                modeSubMenu.setGroupVisible(ViewIds.groupSongOptions, false);
                modeSubMenu.findItem(ViewIds.menuFretboard).setChecked(PreferenceStore.getBoolean(StringIds.prefShowFretboard));
                // on cache l'option quand la pub est montrée
                modeSubMenu.findItem(ViewIds.menuFretboard).setVisible(!shouldShowAds());
            }
            else
            {
                menu.findItem(ViewIds.itemModeSong).setChecked(true);
                modeSubMenu.setGroupVisible(ViewIds.groupFreeOptions, false);
                modeSubMenu.setGroupVisible(ViewIds.groupChordOptions, false);
                modeSubMenu.setGroupVisible(ViewIds.groupSongOptions, true);
                modeSubMenu.findItem(ViewIds.menuChordMarkers).setChecked(PreferenceStore.getBoolean(StringIds.prefChordMarkers));
                // galerie d'accords
                modeSubMenu.findItem(ViewIds.menuGalleryMode).setChecked(PreferenceStore.getBoolean(StringIds.prefGalleryMode));
                // Lyrics can be toggled only in gallery mode. The left-handed pick area option
                // stays visible without ads, or with ads when gallery mode is on.
                modeSubMenu.findItem(ViewIds.menuLyrics).setVisible(PreferenceStore.getBoolean(StringIds.prefGalleryMode));
                modeSubMenu.findItem(ViewIds.menuLyrics).setChecked(PreferenceStore.getBoolean(StringIds.prefShowLyrics));
                // gaucher (avec ou sans pub)
                modeSubMenu.findItem(ViewIds.menuPickArea).setVisible(!shouldShowAds()
                                                       || PreferenceStore.getBoolean(StringIds.prefGalleryMode));
                modeSubMenu.findItem(ViewIds.menuPickArea).setChecked(PreferenceStore.getBoolean(StringIds.prefLeftHanded));
                // résultats de recherche disponibles
                Menu toolsMenu = menu.findItem(ViewIds.itemTools).getSubMenu();
                // Search results are enabled only below VANILLA_ICE_CREAM and only once
                // SearchActivity.resultItems holds a value, matching the guard in
                // onOptionsItemSelected.
                toolsMenu.findItem(ViewIds.itemSearchResults).setEnabled(Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM
                                                     && SearchActivity.resultItems != null);
                // import depuis un fichier
                String extStorageState = Environment.getExternalStorageState();
                // Import from a file is allowed when external storage is mounted, including
                // read-only, since only reading is needed.
                toolsMenu.findItem(ViewIds.itemSongFile).setEnabled(Environment.MEDIA_MOUNTED.equals(extStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState));
            }
        }
        // edit chords
        MenuItem editItem = menu.findItem(ViewIds.itemEditChords);
        if (editItem != null)
        {
            // visible seulement pour le fichier d'accords personnalisés
            boolean visible = this instanceof ChordPlayActivity
                    && CustomChordsActivity.getChordsFileUri().equals(((ChordPlayActivity) this).getChordsUri());
            // Edit chords appears only in a ChordPlayActivity whose chords uri equals the custom
            // chords file uri. The instanceof test comes first, so the cast is never reached for
            // other screens.
            editItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /** Appelée quand l'activité revient au premier plan. */
    @Override
    protected void onResume()
    {
        super.onResume();
        // Clears the pending back press; the restart call below pairs with the suspend made on the
        // second back press.
        backPressedOnce = false;

        DolbyManager.restart();

        // recharge les réglages si l'un d'eux a changé
        if (PreferenceStore.getBoolean(StringIds.prefShowAds) != adsEnabled
            || PreferenceStore.getInt(StringIds.prefSkinNumber) != skinNumber
            || !CommonUtils.equalsSafe(PreferenceStore.getString(StringIds.prefSkinName), skinName))
        {
            // The snapshot is refreshed before reloading, so the same change does not trigger a
            // second reload on the next resume.
            adsEnabled = PreferenceStore.getBoolean(StringIds.prefShowAds);
            skinNumber = PreferenceStore.getInt(StringIds.prefSkinNumber);
            skinName = PreferenceStore.getString(StringIds.prefSkinName);
            // supprime les bitmaps actuellement utilisés (pour éviter Out Of Memory Error).
            ImageView adHelpImage = (ImageView)findViewById(ViewIds.adImage);
            // The ad image's bitmap is dropped and the skin released before reloadSettings, so old
            // and new bitmaps are not held at the same time. A screen without the ad image skips
            // the first step.
            if (adHelpImage != null)
                adHelpImage.setImageBitmap(null);
            GuitarSkin.getInstance().release();
            // After this, whether or not anything reloaded, invalidateOptionsMenu makes
            // onPrepareOptionsMenu run again with the current preferences.
            reloadSettings();
        }
        // met à jour le menu
        invalidateOptionsMenu();
    }
}
