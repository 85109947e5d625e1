/*
 * Settings screen that loads stored playback, timer, panel, time-zone and theme preferences into
 * checkboxes, radio buttons, switches and a seek bar, and writes each change straight back through
 * Prefs and ThemeManager. onCreate first finds the views and attaches their listeners, and only
 * then loads the stored values. Because setChecked notifies a listener whenever the state actually
 * changes, loading can echo values back into storage. The three quality radios and two of the
 * quality checkboxes share one save path that rewrites a combined string, while every other
 * control stores its own flag. The chosen theme repaints all views in code, and analytics events
 * are sent when the screen opens and when it is left.
 */
package taltanor.ru.lite;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;

import limehd.ru.lise.R;
import taltanor.ru.lite.analytics.EventReporter;
import taltanor.ru.mathlibrary.Prefs;
import taltanor.ru.mathlibrary.ThemeManager;

public class SettingsActivity extends AppCompatActivity {
    private SeekBar timerBar;
    private TextView timerValueText;
    private RadioButton autoRadio, highRadio, lowRadio;
    private CheckBox manualQualityCheck, mobileQualityCheck, usePriorityCdnCheck;
    private TextView timerText;
    private CheckBox timerCheck;
    private SwitchCompat timeSwitch;
    private CheckBox soundCheck;
    /**
     * Time-zone flag read once in onCreate. onTimeZoneChanged compares the switch against this
     * snapshot, not against the live preference, so it tells whether the current choice differs
     * from the one the screen opened with.
     */
    private boolean moscowTime;

    private LinearLayout mainRoot;
    private Toolbar toolbar;
    private TextView soundText, brightnessText, proportionsText, qualityTitleText, timerTitleText, simplyPanelText, fastPanelText;
    private SwitchCompat themeSwitch;
    private CheckBox brightnessCheck;
    private CheckBox proportionsCheck;
    private CheckBox fastPanelCheck, simplyPanelCheck;
    /**
     * Copies of the stored flags filled by loadCheckboxes and loadQualityChecks. The initial
     * values here are replaced on every onCreate, and no listener updates these fields afterwards.
     */
    private boolean soundFlag = true, brightnessFlag = false, proportionFlag = true, mobilePriority = false, timerFlag = false,
            fastPanelFlag = true, simplyPanelFlag = false, usePriorityCDN = false;

    /**
     * Theme in effect on this screen. The default is replaced by the stored theme at the end of
     * onCreate and by each toggle of the theme switch.
     */
    private ThemeManager.Theme savedTheme = ThemeManager.Theme.dark;

    @Override
    public void onBackPressed() {
        // The analytics event is sent after the default back handling. The toolbar's up arrow also
        // routes through this method, so both ways of leaving report the same event.
        super.onBackPressed();
        EventReporter.reportChannelListOpened();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Reported before any preference is read, so the event fires on every creation, including
        // recreation after a configuration change.
        EventReporter.reportSettingsOpened();

        mainRoot = findViewById(R.id.mainRoot);

        // The snapshot must be taken before loadTimeZone sets the switch, because that call can
        // already fire the switch listener, which reads this field.
        moscowTime = Prefs.getMoscowFlag(this);
        soundText = findViewById(R.id.text_sound);

        //таймер
        timerText = findViewById(R.id.text_timer);
        // The seek bar works with an offset of 10: progress 0 means 10 minutes, and progress
        // max_timer means max_timer plus 10. A stored 30 minutes becomes progress 20, and dragging
        // to progress 45 shows and saves 55.
        int timerTime = Prefs.getTimerTime(getApplicationContext());
        timerText.setText(timerTime + " минут.");
        timerBar = findViewById(R.id.seek_timer_bar);
        timerBar.setMax(getResources().getInteger(R.integer.max_timer));
        timerBar.setProgress(timerTime-10);
        timerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label follows the drag; nothing is stored until the touch ends.
                timerText.setText((progress + 10) + " минут.");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Persisted once per drag on release, with the same offset of 10 added back to the
                // progress.
                Prefs.setTimerTime(getApplicationContext(), seekBar.getProgress() + 10);
            }

        });

        //качество
        autoRadio = findViewById(R.id.radio_auto_quality);
        highRadio = findViewById(R.id.radio_high_quality);
        lowRadio = findViewById(R.id.radio_low_quality);

        // Each radio saves on both checking and unchecking. Every call reads all four controls
        // afresh, so when one change produces several calls, the last call stores the final state.
        autoRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveQualitySettings();
            }
        });

        highRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveQualitySettings();
            }
        });

        lowRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveQualitySettings();
            }
        });

        manualQualityCheck = findViewById(R.id.check_save_quality);
        mobileQualityCheck = findViewById(R.id.check_mobile_quality);
        usePriorityCdnCheck = findViewById(R.id.check_cdn);

        // The manual and mobile checks also go through saveQualitySettings, so any change to
        // either rewrites both the combined string and the mobile-priority flag.
        manualQualityCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveQualitySettings();
            }
        });

        mobileQualityCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveQualitySettings();
            }
        });
        // The CDN option is stored on its own and is not part of the combined quality string.
        usePriorityCdnCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setUseCdn(SettingsActivity.this.getApplicationContext(), isChecked);
            }
        });

        timerCheck = findViewById(R.id.check_timer);
        // Only the on/off flag is stored here; the minutes are written solely by the seek bar.
        timerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setTimerFlag(SettingsActivity.this.getApplicationContext(), isChecked);
            }
        });

        /*Настраиваем автонастройки для звука*/
        soundCheck = findViewById(R.id.checkBoxSound);

        soundCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setSound(SettingsActivity.this.getApplicationContext(), isChecked);
            }
        });
        // Tapping anywhere on the row flips the checkbox, and the checkbox listener does the
        // storing, so a row tap and a direct tap take the same path.
        LinearLayout sound = findViewById(R.id.linearSound);
        sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundCheck.setChecked(!soundCheck.isChecked());
            }
        });

        /*Настраиваем чекбокс яркости*/
        brightnessText = findViewById(R.id.text_brightness);
        brightnessCheck = findViewById(R.id.checkBoxBrightness);

        brightnessCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setBrightness(SettingsActivity.this.getApplicationContext(), isChecked);
            }
        });

        // Same row-to-checkbox pattern as the sound row.
        LinearLayout brightness = findViewById(R.id.linearBrightness);
        brightness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brightnessCheck.setChecked(!brightnessCheck.isChecked());
            }
        });

        /*Настраиваем чекбокс соотношения сторон*/
        proportionsText = findViewById(R.id.text_proportions);
        proportionsCheck = findViewById(R.id.checkBoxProportions);

        proportionsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setProportion(SettingsActivity.this.getApplicationContext(), isChecked);
            }
        });
        LinearLayout proportion = findViewById(R.id.linearProportion);
        proportion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proportionsCheck.setChecked(!proportionsCheck.isChecked());
            }
        });

        /*Быстрая панель*/
        LinearLayout fastpanel = findViewById(R.id.linearFastPanel);
        // The listener reads fastPanelCheck, which is assigned a few lines below. This works
        // because the field is read only when the row is clicked, which happens after onCreate has
        // finished.
        fastpanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fastPanelCheck.setChecked(!fastPanelCheck.isChecked());
            }
        });
        fastPanelText = findViewById(R.id.text_fastpanel);

        fastPanelCheck = findViewById(R.id.check_fastpanel);
        fastPanelCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setBarFlag(SettingsActivity.this.getApplicationContext(), isChecked);
            }
        });

        /*Простая панель*/
        LinearLayout simplypanel = findViewById(R.id.linearSimplyPanel);
        // Same deferred read as the fast panel row: simplyPanelCheck is assigned just below and
        // used only on click.
        simplypanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simplyPanelCheck.setChecked(!simplyPanelCheck.isChecked());
            }
        });
        simplyPanelText = findViewById(R.id.text_simplypanel);

        simplyPanelCheck = findViewById(R.id.check_simplypanel);
        simplyPanelCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setSimplyPanel(SettingsActivity.this.getApplicationContext(), isChecked);
            }
        });

        /*Переключатель часовых поясов*/
        timeSwitch = findViewById(R.id.switchTimeZone);
        timeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // onTimeZoneChanged both stores the choice and relabels the switch.
                onTimeZoneChanged(isChecked);
            }
        });

        /*Переключатель стилей*/
        timerValueText = findViewById(R.id.text_timer);
        qualityTitleText = findViewById(R.id.text_quality_title);
        timerTitleText = findViewById(R.id.text_timer_title);
        fastPanelText = findViewById(R.id.text_fastpanel);
        simplyPanelText = findViewById(R.id.text_simplypanel);
        themeSwitch = findViewById(R.id.theme_switch);
        // The listener is attached before applyTheme sets the switch at the end of onCreate, so
        // loading a stored theme can pass through onThemeToggled and save the same theme again.
        themeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onThemeToggled(isChecked);
            }
        });

        // Runs after the quality listeners are attached, so each setChecked here that changes a
        // control triggers saveQualitySettings. With no stored modes, the defaults chosen below
        // are written out this way.
        loadQualityChecks();

        this.toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_back);
        setSupportActionBar(toolbar);
        // Enabling the up arrow gives the toolbar its navigation icon. Both paint methods
        // dereference toolbar.getNavigationIcon(), so applyTheme has to stay after these lines.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The checkbox listeners are already attached, so any box whose state changes here writes
        // its just-loaded value back to Prefs.
        loadCheckboxes();
        // The switch listener is active and moscowTime equals the stored flag. If the switch
        // changes state here, onTimeZoneChanged therefore takes its else branch and sets the
        // time-zone and update flags to false.
        loadTimeZone();
        savedTheme = ThemeManager.loadTheme(SettingsActivity.this);
        applyTheme(savedTheme);

    }

    /**
     * Standard maps to a checked switch and dark to an unchecked one; any other theme value leaves
     * both the switch and the colours as they are. When setChecked changes the state, the listener
     * runs onThemeToggled, which saves the theme and calls back here. The second setChecked
     * matches the current state, so this stops after one round.
     */
    private void applyTheme(ThemeManager.Theme theme)
    {
        if (theme == ThemeManager.Theme.dark)
        {
            themeSwitch.setChecked(false);
            applyDarkTheme();
        }
        else if(theme == ThemeManager.Theme.standard)
        {
            themeSwitch.setChecked(true);
            applyStandardTheme();
        }
    }
    /**
     * Paints the toolbar and background white with black text and icons. Both paint methods touch
     * the same set of views, so a view added to one needs adding to the other, or it keeps the
     * previous theme's colour.
     */
    private void applyDarkTheme()
    {
        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.setTitleTextColor(Color.BLACK);
        toolbar.getNavigationIcon().setColorFilter(toolbar.getContext().getResources().getColor(R.color.colorBlack), PorterDuff.Mode.SRC_ATOP);
        mainRoot.setBackgroundColor(Color.WHITE);
        soundText.setTextColor(Color.BLACK);
        brightnessText.setTextColor(Color.BLACK);
        proportionsText.setTextColor(Color.BLACK);
        qualityTitleText.setTextColor(Color.BLACK);
        timerTitleText.setTextColor(Color.BLACK);
        timerValueText.setTextColor(Color.BLACK);
        simplyPanelText.setTextColor(Color.BLACK);
        fastPanelText.setTextColor(Color.BLACK);
        autoRadio.setTextColor(Color.BLACK);
        lowRadio.setTextColor(Color.BLACK);
        highRadio.setTextColor(Color.BLACK);
        themeSwitch.setTextColor(Color.BLACK);
        timeSwitch.setTextColor(Color.BLACK);
        usePriorityCdnCheck.setTextColor(Color.BLACK);
        manualQualityCheck.setTextColor(Color.BLACK);
        mobileQualityCheck.setTextColor(Color.BLACK);

        // Android uses the first state set that matches: checked controls get colorBlack and all
        // others get colorGray.
        ColorStateList iconColorState = new ColorStateList(
                new int[][] {new int[] { android.R.attr.state_checked}, new int[] { -android.R.attr.state_checked}},
                new int[] {getResources().getColor(R.color.colorBlack), getResources().getColor(R.color.colorGray)}
        );
        // CompoundButton.setButtonTintList and Drawable.setTintList need API 21. Below that level
        // only text and background colours change, and the controls keep their default look.
        if(Build.VERSION.SDK_INT >= 21) {
            soundCheck.setButtonTintList(iconColorState);
            brightnessCheck.setButtonTintList(iconColorState);
            proportionsCheck.setButtonTintList(iconColorState);
            highRadio.setButtonTintList(iconColorState);
            lowRadio.setButtonTintList(iconColorState);
            autoRadio.setButtonTintList(iconColorState);
            usePriorityCdnCheck.setButtonTintList(iconColorState);
            manualQualityCheck.setButtonTintList(iconColorState);
            mobileQualityCheck.setButtonTintList(iconColorState);
            // The seek bar uses colour filters instead of tint lists. SRC_ATOP paints colorNight
            // over the visible pixels of the thumb and of the progress drawable.
            timerBar.getThumb().setColorFilter(getResources().getColor(R.color.colorNight), PorterDuff.Mode.SRC_ATOP);
            timerBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorNight), PorterDuff.Mode.SRC_ATOP);
            timerCheck.setButtonTintList(iconColorState);
            fastPanelCheck.setButtonTintList(iconColorState);
            simplyPanelCheck.setButtonTintList(iconColorState);
            // Thumb and track take reversed colours. Checked gives a colorNight thumb on a
            // colorLightGray track, unchecked gives the opposite, so the thumb stays distinct from
            // the track in both states.
            timeSwitch.getThumbDrawable().setTintList(new ColorStateList(
                    new int[][] {new int[] { android.R.attr.state_checked}, new int[] { -android.R.attr.state_checked}},
                    new int[] {getResources().getColor(R.color.colorNight), getResources().getColor(R.color.colorLightGray)}
            ));
            timeSwitch.setTrackTintList(new ColorStateList(
                    new int[][] {new int[] { android.R.attr.state_checked}, new int[] { -android.R.attr.state_checked}},
                    new int[] {getResources().getColor(R.color.colorLightGray), getResources().getColor(R.color.colorNight)}
            ));
            themeSwitch.getThumbDrawable().setTintList(new ColorStateList(
                    new int[][] {new int[] { android.R.attr.state_checked}, new int[] { -android.R.attr.state_checked}},
                    new int[] {getResources().getColor(R.color.colorNight), getResources().getColor(R.color.colorLightGray)}
            ));
            themeSwitch.setTrackTintList(new ColorStateList(
                    new int[][] {new int[] { android.R.attr.state_checked}, new int[] { -android.R.attr.state_checked}},
                    new int[] {getResources().getColor(R.color.colorLightGray), getResources().getColor(R.color.colorNight)}
            ));
        }
    }
    /**
     * Paints a colorNight toolbar over a colorLightNight background with white text. Checked
     * controls are tinted white and unchecked ones colorNight.
     */
    private void applyStandardTheme()
    {
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorNight));
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.getNavigationIcon().setColorFilter(toolbar.getContext().getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
        mainRoot.setBackgroundColor(getResources().getColor(R.color.colorLightNight));
        soundText.setTextColor(Color.WHITE);
        brightnessText.setTextColor(Color.WHITE);
        proportionsText.setTextColor(Color.WHITE);
        qualityTitleText.setTextColor(Color.WHITE);
        timerTitleText.setTextColor(Color.WHITE);
        timerValueText.setTextColor(Color.WHITE);
        simplyPanelText.setTextColor(Color.WHITE);
        fastPanelText.setTextColor(Color.WHITE);
        autoRadio.setTextColor(Color.WHITE);
        lowRadio.setTextColor(Color.WHITE);
        highRadio.setTextColor(Color.WHITE);
        themeSwitch.setTextColor(Color.WHITE);
        timeSwitch.setTextColor(Color.WHITE);
        usePriorityCdnCheck.setTextColor(Color.WHITE);
        manualQualityCheck.setTextColor(Color.WHITE);
        mobileQualityCheck.setTextColor(Color.WHITE);

        ColorStateList iconColorState = new ColorStateList(
                new int[][] {new int[] { android.R.attr.state_checked}, new int[] { -android.R.attr.state_checked}},
                new int[] {getResources().getColor(R.color.colorWhite), getResources().getColor(R.color.colorNight)}
        );
        if(Build.VERSION.SDK_INT >= 21) {
            soundCheck.setButtonTintList(iconColorState);
            brightnessCheck.setButtonTintList(iconColorState);
            proportionsCheck.setButtonTintList(iconColorState);
            highRadio.setButtonTintList(iconColorState);
            lowRadio.setButtonTintList(iconColorState);
            autoRadio.setButtonTintList(iconColorState);
            usePriorityCdnCheck.setButtonTintList(iconColorState);
            manualQualityCheck.setButtonTintList(iconColorState);
            mobileQualityCheck.setButtonTintList(iconColorState);
            // The seek bar is filtered white here, against colorNight in the other theme.
            timerBar.getThumb().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
            timerBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
            timerCheck.setButtonTintList(iconColorState);
            fastPanelCheck.setButtonTintList(iconColorState);
            simplyPanelCheck.setButtonTintList(iconColorState);
            // Only the checked thumb colour differs from the other theme; the track tints are
            // identical in both.
            timeSwitch.getThumbDrawable().setTintList(new ColorStateList(
                    new int[][] {new int[] { android.R.attr.state_checked}, new int[] { -android.R.attr.state_checked}},
                    new int[] {getResources().getColor(R.color.colorWhite), getResources().getColor(R.color.colorLightGray)}
            ));
            timeSwitch.setTrackTintList(new ColorStateList(
                    new int[][] {new int[] { android.R.attr.state_checked}, new int[] { -android.R.attr.state_checked}},
                    new int[] {getResources().getColor(R.color.colorLightGray), getResources().getColor(R.color.colorNight)}
            ));
            themeSwitch.getThumbDrawable().setTintList(new ColorStateList(
                    new int[][] {new int[] { android.R.attr.state_checked}, new int[] { -android.R.attr.state_checked}},
                    new int[] {getResources().getColor(R.color.colorWhite), getResources().getColor(R.color.colorLightGray)}
            ));
            themeSwitch.setTrackTintList(new ColorStateList(
                    new int[][] {new int[] { android.R.attr.state_checked}, new int[] { -android.R.attr.state_checked}},
                    new int[] {getResources().getColor(R.color.colorLightGray), getResources().getColor(R.color.colorNight)}));
        }
    }
    /**
     * Switch on means standard and off means dark. The theme is saved before it is applied, so the
     * choice survives leaving the screen.
     */
    private void onThemeToggled(boolean checked) {
        savedTheme = checked ? ThemeManager.Theme.standard : ThemeManager.Theme.dark;
        ThemeManager.saveTheme(savedTheme, SettingsActivity.this);
        applyTheme(savedTheme);
    }

    /**
     * Each read is followed by setChecked, which fires that box's listener when its state changes
     * and so stores the same value back.
     */
    private void loadCheckboxes()
    {
        soundFlag = Prefs.getSound(getApplicationContext());
        soundCheck.setChecked(soundFlag);

        brightnessFlag = Prefs.getBrightness(getApplicationContext());
        brightnessCheck.setChecked(brightnessFlag);

        proportionFlag = Prefs.getProportion(getApplicationContext());
        proportionsCheck.setChecked(proportionFlag);

        usePriorityCDN =Prefs.getUseCdn(getApplicationContext());
        usePriorityCdnCheck.setChecked(usePriorityCDN);

        timerFlag = Prefs.getTimerFlag(getApplicationContext());
        timerCheck.setChecked(timerFlag);

        fastPanelFlag = Prefs.getBarFlag(getApplicationContext());
        fastPanelCheck.setChecked(fastPanelFlag);

        simplyPanelFlag = Prefs.getSimplyPanel(getApplicationContext());
        simplyPanelCheck.setChecked(simplyPanelFlag);
    }
    /**
     * modes holds one Boolean per Prefs key for auto, high, low and manual. When Prefs returns
     * null, auto and manual are checked as defaults. The mobile check is set first, so the saves
     * fired by the later calls already carry the stored mobile value.
     */
    private void loadQualityChecks() {
        HashMap<String, Boolean> modes = Prefs.getVideoModes(getApplicationContext());
        mobilePriority = Prefs.getPriorityMobileLowQuality(getApplicationContext());
        mobileQualityCheck.setChecked(mobilePriority);
        if (modes != null) {
            autoRadio.setChecked(modes.get(Prefs.autoVideoKey));
            highRadio.setChecked(modes.get(Prefs.highVideoKey));
            lowRadio.setChecked(modes.get(Prefs.lowVideoKey));
            manualQualityCheck.setChecked(modes.get(Prefs.manualVideoKey));
        } else {
            autoRadio.setChecked(true);
            manualQualityCheck.setChecked(true);
        }
    }

    /**
     * Builds four 0/1 flags joined by colons, in the order auto, high, low, manual. For example,
     * auto selected with manual on gives "1:0:0:1", and high selected with manual off gives
     * "0:1:0:0". A flag is identified only by its position, so the order here is what gives each
     * digit its meaning.
     */
    private void saveQualitySettings() {
        String settingsString = "";

        if (autoRadio.isChecked()) {
            settingsString+="1:";
        } else {
            settingsString+="0:";
        }

        if (highRadio.isChecked()) {
            settingsString+="1:";
        } else {
            settingsString+="0:";
        }

        if (lowRadio.isChecked()) {
            settingsString+="1:";
        } else {
            settingsString+="0:";
        }

        if (manualQualityCheck.isChecked()) {
            settingsString+="1";
        } else {
            settingsString+="0";
        }

        Prefs.setParameters(getApplicationContext(), settingsString);
        // Stored on every call, so any change to a quality control also rewrites the mobile flag.
        Prefs.setPriorityMobileLowQuality(getApplicationContext(), mobileQualityCheck.isChecked());
    }

    private void loadTimeZone()
    {
        // Reads the preference again instead of using moscowTime; both come from the same
        // preference during onCreate.
        updateTimeZoneSwitch(Prefs.getMoscowFlag(getApplicationContext()));
    }
    /**
     * The label names the current mode: moscow_time when checked, local_time otherwise. When
     * called from onTimeZoneChanged the switch already has this state, so setChecked fires no
     * further event.
     */
    private void updateTimeZoneSwitch(boolean flag)
    {
        if (flag) {
            timeSwitch.setText(R.string.moscow_time);
            timeSwitch.setChecked(true);
        } else{
            timeSwitch.setText(R.string.local_time);
            timeSwitch.setChecked(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //метод выбора элемента меню
        switch (item.getItemId()) {
            // The up arrow behaves like the back key, including its analytics event. Returning
            // true marks the item as handled; any other item goes to the superclass.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The new Moscow flag is always stored, while the time-zone and update flags are set only when
     * the choice differs from the moscowTime snapshot. For example, if the screen opened with
     * Moscow time off, turning it on sets both flags true, and turning it off again in the same
     * visit sets both back to false.
     */
    public void onTimeZoneChanged(boolean isChecked)
    {
        if (moscowTime != isChecked) {
            Prefs.setMoscowFlag(
                    SettingsActivity.this.getApplicationContext(), isChecked);
            Prefs.setTimeZoneFlag(
                    getApplicationContext(), true);
            Prefs.setUpdateFlag(
                    getApplicationContext(), true);
        } else {
            Prefs.setMoscowFlag(
                    SettingsActivity.this.getApplicationContext(), isChecked);
            Prefs.setTimeZoneFlag(
                    getApplicationContext(), false);
            Prefs.setUpdateFlag(
                    getApplicationContext(), false);
        }
        updateTimeZoneSwitch(isChecked);
    }
}
