/*
 * Shows the channel list screen: a pager with swiping turned off, under an app bar that holds a
 * menu button, a star button that switches between pages 0 and 1, a search view and a rating
 * button. onCreate reads the ChannelMap from the arguments. onCreateView finds the views, wires
 * the listeners, builds the pager adapter and may start a playlist download. onResume then colours
 * everything for the current theme. Events go out through ChannelsListener, which setListener must
 * supply. Favourites are edited by a drag that the adapter starts: a drop on the app bar removes
 * the favourite and a drop on the list moves it. The star dialog sends high ratings and opens the
 * store, and low ratings lead to a feedback form.
 */
package taltanor.ru.lite.channels;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

import limehd.ru.lise.R;
import taltanor.ru.lite.analytics.DeviceInfo;
import taltanor.ru.lite.channels2.ChannelPagerAdapter;
import taltanor.ru.lite.network.InfoLoader;
import taltanor.ru.lite.network.PlaylistLoader;
import taltanor.ru.lite.network.RatingSender;
import taltanor.ru.mathlibrary.CustomViewPager;
import taltanor.ru.mathlibrary.Prefs;
import taltanor.ru.mathlibrary.PrefsStore;
import taltanor.ru.mathlibrary.ThemeManager;
import taltanor.ru.mathlibrary.TimeOffsetUtils;
import guide.model.Channel;
import guide.model.ChannelMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelsFragment extends Fragment implements ChannelPagerAdapter.ItemListener {

    /**
     * Last theme passed to applyTheme. The drag listener reads it to pick the trash can tint, so
     * it is null until onResume has run once, and until then neither tint branch applies.
     */
    private ThemeManager.Theme currentTheme;

    private SearchView searchView;
    private LinearLayout searchContainer;
    /**
     * Mirrors the focus of searchContainer, not of the search text field. isSearchFocused reports
     * it.
     */
    private boolean isSearchActive = false;

    private ImageView btnMenu;
    private ImageView btnStar;
    private ImageView btnEstimate;

    private CustomViewPager viewPager;
    private ChannelPagerAdapter pagerAdapter;
    /**
     * Which page the star button last selected: false for page 0, true for page 1. It is flipped
     * after each tap, never read back from the pager.
     */
    private boolean isStarMode = false;

    private ImageView trashCan;
    private RelativeLayout deletedPanel;
    private RelativeLayout rootLayout;
    /**
     * Last drag position seen by the root layout's drag listener, reset to 0 when each drag
     * starts. ACTION_DRAG_ENDED chooses remove or move from these values. A drag that reports no
     * location ends at y 0, which is at most the app bar height and so counts as a drop on the app
     * bar.
     */
    private float touchX;
    private float touchY;

    private RelativeLayout updatePanel;
    /**
     * Set by setUpdateShown and read only once, in onCreateView. It must therefore be set before
     * the view is created for the update panel to appear.
     */
    private boolean updateShown = false;

    private ChannelMap channels;
    /**
     * Drawable given to a row when its drag starts. The theme methods choose it, so it is null
     * before the first onResume.
     */
    private Drawable channelBackground;
    private ChannelsListener channelsListener;
    /**
     * Cached from getContext() in onCreateView. The dialogs, the loaders and the theme drawables
     * all use it, so those paths need onCreateView to have run.
     */
    private Context context;
    private AppBarLayout appBarLayout;

    /**
     * When true, restoreViewPager leaves the adapter's selected page alone. onChannelSelected and
     * setSuppressPageSync set it.
     */
    private boolean suppressPageSync = false;

    /**
     * Number of stars chosen in the rating dialog, from 1 to 5. It starts at 5 to match the five
     * filled stars the dialog opens with, and is set back to 5 after each send.
     */
    int rating = 5;

    public ChannelsFragment() {
    }

    /**
     * Stores the theme, then recolours. A theme that is neither dark nor standard is stored but
     * changes no colours.
     */
    private void applyTheme(ThemeManager.Theme theme) {
        currentTheme = theme;
        if (theme == ThemeManager.Theme.dark) {
            applyDarkTheme();
        } else if (theme == ThemeManager.Theme.standard) {
            applyStandardTheme();
        }
    }

    /**
     * Paints the app bar, pager and deleted panel colorWhite and tints the icons colorNight or
     * colorBlack. It needs every view from onCreateView and the cached context.
     */
    private void applyDarkTheme() {
        appBarLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        btnMenu.setColorFilter(getResources().getColor(R.color.colorNight), PorterDuff.Mode.SRC_ATOP);
        btnEstimate.setColorFilter(getResources().getColor(R.color.colorNight), PorterDuff.Mode.SRC_ATOP);
        btnStar.setColorFilter(getResources().getColor(R.color.colorNight), PorterDuff.Mode.SRC_ATOP);

        // search_src_text, search_mag_icon and search_close_btn are the inner views of the
        // appcompat SearchView layout, reached here to recolour its text, hint and icons.
        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(getResources().getColor(R.color.colorNight));
        searchEditText.setHintTextColor(getResources().getColor(R.color.colorLightGray));
        ((ImageView) searchView.findViewById(R.id.search_mag_icon))
                .setColorFilter(getResources().getColor(R.color.colorNight), PorterDuff.Mode.SRC_ATOP);
        ((ImageView) searchView.findViewById(R.id.search_close_btn))
                .setColorFilter(getResources().getColor(R.color.colorBlack), PorterDuff.Mode.SRC_ATOP);

        viewPager.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        deletedPanel.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        // The tint sits on the trash can's drawable, so it is lost whenever setImageResource swaps
        // the image. The drag listener reapplies it after each swap.
        trashCan.getDrawable().setColorFilter(getResources().getColor(R.color.colorBlack), PorterDuff.Mode.SRC_ATOP);
        channelBackground = context.getResources().getDrawable(R.drawable.background_channel);
    }

    /**
     * Mirror of applyDarkTheme with night backgrounds and white icons and text. It also picks the
     * longnight drawable for dragged rows.
     */
    private void applyStandardTheme() {
        appBarLayout.setBackgroundColor(getResources().getColor(R.color.colorLightNight));
        btnMenu.setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
        btnEstimate.setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
        btnStar.setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);

        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(getResources().getColor(R.color.colorWhite));
        searchEditText.setHintTextColor(getResources().getColor(R.color.colorLightGray));
        ((ImageView) searchView.findViewById(R.id.search_mag_icon))
                .setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
        ((ImageView) searchView.findViewById(R.id.search_close_btn))
                .setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);

        viewPager.setBackgroundColor(getResources().getColor(R.color.colorNight));
        deletedPanel.setBackgroundColor(getResources().getColor(R.color.colorLightNight));
        trashCan.getDrawable().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
        channelBackground = context.getResources().getDrawable(R.drawable.background_channel_longnight);
    }

    /**
     * Shows the on or off star image and tints it colorStar.
     */
    private void setStarState(ImageView star, boolean filled) {
        star.setImageResource(filled ? R.drawable.star_fav_on : R.drawable.star_fav_off);
        star.setColorFilter(star.getContext().getResources().getColor(R.color.colorStar),
                PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * states needs at least five entries; entry i drives star i+1.
     */
    private void updateStarIcons(ImageView star1, ImageView star2, ImageView star3, ImageView star4, ImageView star5, boolean[] states) {
        setStarState(star1, states[0]);
        setStarState(star2, states[1]);
        setStarState(star3, states[2]);
        setStarState(star4, states[3]);
        setStarState(star5, states[4]);
    }

    /**
     * Same effect as setStarState(star, true). It is used to show the dialog's default of five
     * stars.
     */
    private void setStarFilled(ImageView star) {
        star.setImageResource(R.drawable.star_fav_on);
        star.setColorFilter(star.getContext().getResources().getColor(R.color.colorStar),
                PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Packs five flags in star order. The click handlers pass n leading trues for an n-star
     * rating, so three stars gives true, true, true, false, false.
     */
    private boolean[] buildStarStates(boolean first, boolean second, boolean third, boolean fourth, boolean fifth) {
        return new boolean[]{first, second, third, fourth, fifth};
    }

    /**
     * Builds the adapter over the current channels with this fragment as its item listener, so
     * channel taps and drag requests come back here.
     */
    private void setupViewPager() {
        // This needs channels from onCreate and the views found in onCreateView, because
        // restoreViewPager touches searchView and viewPager.
        pagerAdapter = new ChannelPagerAdapter(getContext(), getChildFragmentManager(), channels);
        pagerAdapter.setItemListener(this);
        viewPager.setAdapter(pagerAdapter);

        // restoreViewPager then pushes the pager's current page into the adapter, unless
        // suppressPageSync is set.
        restoreViewPager();
    }

    public static ChannelsFragment newInstance() {
        return new ChannelsFragment();
    }

    /**
     * Replaces the map used by search and by the adapter. It needs the adapter, so it only works
     * after onCreateView.
     */
    public void setChannels(ChannelMap map) {
        this.channels = map;
        pagerAdapter.setChannels(map);
    }

    @Override
    public void onChannelSelected(Channel channel, boolean fav, int position) {
        // Forwards the tap first, then sets suppressPageSync so the next restoreViewPager keeps
        // the adapter's page. channelsListener must already be set.
        channelsListener.onChannelClick(channel, fav, position);
        suppressPageSync = true;
    }

    /**
     * Starts a drag of the given row and installs a drag listener on the root layout for that
     * drag. listHeight is the y limit beyond which a drop no longer moves the favourite.
     */
    @Override
    public void onDragRequested(View view, final int listHeight) {
        // Clearing the position first keeps a drop from using the coordinates of the previous
        // drag.
        touchX = 0;
        touchY = 0;
        deletedPanel.setVisibility(View.VISIBLE);
        // The drag carries no data. The listener acts only on coordinates, so an empty label and
        // empty text are enough.
        ClipData data = ClipData.newPlainText("", "");
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
        // startDragAndDrop exists from API 24; older devices use startDrag with the same
        // arguments.
        if (Build.VERSION.SDK_INT >= 24) {
            view.startDragAndDrop(data, shadowBuilder, null, 0);
        } else {
            view.startDrag(data, shadowBuilder, null, 0);
        }
        view.setBackground(channelBackground);

        // The app bar and screen heights are captured once here, so the listener uses the sizes
        // from when the drag started.
        final int appBarHeight = appBarLayout.getHeight();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int screenHeight = metrics.heightPixels;

        // Each drag replaces the previous listener. Returning true keeps the root layout receiving
        // events for the whole drag.
        rootLayout.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_LOCATION:
                        touchX = event.getX();
                        touchY = event.getY();
                        // At or above the app bar's bottom edge the row is over the trash target,
                        // so the adapter clears its highlight and the can turns red.
                        if (touchY <= appBarHeight) {
                            pagerAdapter.refreshFavoriteBackground();
                            trashCan.setImageResource(R.drawable.trashcan_red);
                        } else {
                            // Elsewhere the adapter highlights the favourite under the pointer.
                            // The can goes back to white and gets the theme tint again, because
                            // the new image has no filter.
                            pagerAdapter.highlightFavoriteAt(touchX, touchY);
                            trashCan.setImageResource(R.drawable.trashcan_white);

                            if (currentTheme == ThemeManager.Theme.dark) {
                                trashCan.getDrawable()
                                        .setColorFilter(getResources().getColor(R.color.colorBlack),
                                                PorterDuff.Mode.SRC_ATOP);
                            } else if (currentTheme == ThemeManager.Theme.standard) {
                                trashCan.getDrawable()
                                        .setColorFilter(getResources().getColor(R.color.colorWhite),
                                                PorterDuff.Mode.SRC_ATOP);
                            }
                        }
                        // The lowest quarter scrolls the favourites forward and the top quarter
                        // scrolls them back. With a 2000 px screen that means y above 1500
                        // (2000*3/4 in integer math) or y at most 500. A point on the app bar can
                        // also lie in the top quarter, so then the can turns red and the list
                        // scrolls back.
                        if (touchY > screenHeight * 3 / 4) {
                            pagerAdapter.scrollFavoritesForward();
                        } else if (touchY <= screenHeight / 4) {
                            pagerAdapter.scrollFavoritesBack();
                        }
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        // Whatever the drop did, ending hides the trash panel and resets the can
                        // image and tint.
                        deletedPanel.setVisibility(View.GONE);
                        trashCan.setImageResource(R.drawable.trashcan_white);

                        if (currentTheme == ThemeManager.Theme.dark) {
                            trashCan.getDrawable()
                                    .setColorFilter(getResources().getColor(R.color.colorBlack),
                                            PorterDuff.Mode.SRC_ATOP);
                        } else if (currentTheme == ThemeManager.Theme.standard) {
                            trashCan.getDrawable()
                                    .setColorFilter(getResources().getColor(R.color.colorWhite),
                                            PorterDuff.Mode.SRC_ATOP);
                        }
                        // A drop on the app bar removes the channel and one on the favourites list moves it.
                        if (touchY <= appBarHeight) {
                            pagerAdapter.removeSelectedFavorite();
                        } else if (touchY <= listHeight) {
                            pagerAdapter.moveFavoriteTo(touchX, touchY);
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Delegates to the adapter, so it requires onCreateView to have built it.
     */
    public void addFavorite(Channel channel) {
        pagerAdapter.addFavorite(channel);
    }

    /**
     * Delegates to the adapter, so it requires onCreateView to have built it.
     */
    public void removeFavorite(Channel channel) {
        pagerAdapter.removeFavorite(channel);
    }

    /**
     * Collects the keys of channels whose getNameRu value contains the query, ignoring case. It
     * hands the adapter the query length together with the matches. A null query means no filter
     * and is passed as length 0 with a null list.
     */
    private void filterChannels(String query) {
        if (channels != null & pagerAdapter != null) {
            if (query != null) {
                // Keys are copied into a list once, so index i picks one key per pass of the count
                // loop.
                List<String> keys = new ArrayList<>(channels.getChannels().keySet());
                List<String> channelsIds = new ArrayList<>();
                // Both sides are lower-cased in the default locale. An empty query is contained in
                // every name, so it selects all channels with length 0; the query "ne" would match
                // both "News" and "One".
                for (int i = 0; i < channels.getChannelCount(); i++) {
                    if (channels.getChannels().get(keys.get(i)).getNameRu()
                            .toLowerCase().contains(query.toLowerCase())) {

                        channelsIds.add(keys.get(i));
                    }
                }
                pagerAdapter.refreshLists(query.length(), channelsIds);
            } else {
                pagerAdapter.refreshLists(0, null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments that hold a Serializable ChannelMap under
        // "channels", because getArguments() is read here without a check.
        channels = (ChannelMap) getArguments().getSerializable("channels");
    }

    public boolean isSearchFocused() {
        // True while searchContainer has focus. The container gets that focus when the search text
        // field loses it.
        return isSearchActive;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Finds the views, wires search and the buttons, builds the pager, then checks whether the
        // stored playlist needs loading. The update panel shows for 5 s if setUpdateShown(true)
        // came first.
        View view = inflater.inflate(R.layout.fragment_channels, container, false);

        viewPager = view.findViewById(R.id.viewpager);
        // With swiping off, pages change only through the star button.
        viewPager.setPagingEnabled(false);
        appBarLayout = view.findViewById(R.id.app_panel);
        btnMenu = view.findViewById(R.id.menu_icon);
        btnStar = view.findViewById(R.id.star_switch);
        btnEstimate = view.findViewById(R.id.estimate_icon);
        trashCan = view.findViewById(R.id.trash_can);
        deletedPanel = view.findViewById(R.id.deletedPanel);
        rootLayout = view.findViewById(R.id.mainView);
        updatePanel = view.findViewById(R.id.update_panel);
        searchView = view.findViewById(R.id.search_view);
        searchContainer = view.findViewById(R.id.layout_search_view);

        // Must be cached before checkVersion, the theme methods and the dialogs use it.
        context = getContext();

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding the search view stretches it across the bar, and the close listener
                // below shrinks it back to its content.
                searchView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Returning false lets SearchView carry out its own collapse after the width
                // reset.
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Every text change refilters. Returning false leaves the default handling in
                // place.
                filterChannels(query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Submit is consumed, because filtering already happened as the text changed.
                return true;
            }
        });

        searchContainer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                isSearchActive = hasFocus;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the text field loses focus, focus is parked on searchContainer, which sets
                // isSearchActive to true through the listener above. The search view stays
                // unfocusable until setSearchFocusable(true) is called.
                if (!hasFocus) {
                    searchView.setFocusable(false);
                    searchContainer.setFocusable(true);
                    searchContainer.requestFocus();
                }
            }
        });
        // channels, viewPager and searchView are all set by this point, as setupViewPager
        // requires.
        setupViewPager();

        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                channelsListener.onMenuClick();
            }
        });

        btnStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering star mode shows page 1 with the full star icon; leaving it shows page 0
                // with the outline icon.
                if (!isStarMode) {
                    viewPager.setCurrentItem(1);
                    btnStar.setImageResource(R.drawable.star_full_panel);
                } else {
                    viewPager.setCurrentItem(0);
                    btnStar.setImageResource(R.drawable.star);
                }
                isStarMode = !isStarMode;
            }
        });

        // Оценка
        btnEstimate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEstimateDialog();
            }
        });

        // checkVersion either returns at once or starts a network load whose callbacks go to
        // channelsListener.
        checkVersion();
        if (updateShown) {
            updatePanel.setVisibility(View.VISIBLE);
            // The Handler is created on the main thread, so after 5000 ms the panel fades out on
            // the UI thread.
            final Handler timerHandler = new Handler();
            timerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideUpdatePanel();
                }
            }, 5000);
        }

        return view;
    }

    // Диалог оценки
    public void showEstimateDialog() {
        try {
            final Dialog estimate = new Dialog(this.context);
            estimate.requestWindowFeature(Window.FEATURE_NO_TITLE);
            estimate.setContentView(R.layout.estimate_dialog);
            estimate.show();

            ImageView star1 = estimate.findViewById(R.id.star_one);
            ImageView star2 = estimate.findViewById(R.id.star_two);
            ImageView star3 = estimate.findViewById(R.id.star_three);
            ImageView star4 = estimate.findViewById(R.id.star_four);
            ImageView star5 = estimate.findViewById(R.id.star_five);

            setStarFilled(star1);
            setStarFilled(star2);
            setStarFilled(star3);
            setStarFilled(star4);
            setStarFilled(star5);

            Button buttonCancel = estimate.findViewById(R.id.cancelEstimate);
            Button buttonSend = estimate.findViewById(R.id.sendEstimate);
            LinearLayout linearLayout = estimate.findViewById(R.id.root_estimate_dialog);
            TextView title = estimate.findViewById(R.id.text_estimate_dialog);

            // Colours follow ThemeManager at the moment the dialog opens, not currentTheme. Any
            // theme other than dark gets the night colours.
            if (ThemeManager.getTheme(this.getContext()) == ThemeManager.Theme.dark) {
                linearLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                buttonCancel.setTextColor(getResources().getColor(R.color.colorBlack));
                buttonSend.setTextColor(getResources().getColor(R.color.colorBlack));
                title.setTextColor(getResources().getColor(R.color.colorBlack));
            } else {
                linearLayout.setBackgroundColor(getResources().getColor(R.color.colorLightNight));
                buttonCancel.setTextColor(getResources().getColor(R.color.colorWhite));
                buttonSend.setTextColor(getResources().getColor(R.color.colorWhite));
                title.setTextColor(getResources().getColor(R.color.colorWhite));
            }

            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    estimate.dismiss();
                }
            });
            buttonSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    estimate.dismiss();
                    // For example, rating 4 takes the store path and rating 3 takes the feedback
                    // form.
                    if (rating > 3) {
                        // The answer comes after the field is reset below, so the choice is kept.
                        final int chosen = rating;
                        // The InfoLoader text becomes the feedback body sent with the rating, or
                        // "Error info" on an error or an empty answer.
                        InfoLoader loader = new InfoLoader();
                        loader.setCallback(new InfoLoader.Callback() {
                            @Override
                            public void onLoaded(String result) {
                                sendRating("" + chosen, result);
                            }

                            @Override
                            public void onError(Exception e) {
                                sendRating("" + chosen, "Error info");
                            }

                            @Override
                            public void onEmpty() {
                                sendRating("" + chosen, "Error info");
                            }
                        });
                        loader.load();
                        // The store opens 1000 ms after send, however long the info load takes to
                        // answer.
                        final Handler timerHandler = new Handler();
                        timerHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                estimate.dismiss();
                                openMarket();
                            }
                        }, 1000);
                    } else {
                        estimate.dismiss();
                        // The rating goes over as text because the feedback form passes it on to
                        // sendFeedback as a string.
                        showBadEstimateDialog("" + rating);
                    }
                    rating = 5;
                }
            });
            star1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean[] states = buildStarStates(true, false, false, false, false);
                    updateStarIcons(star1, star2, star3, star4, star5, states);
                    rating = 1;
                }
            });
            star2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean[] states = buildStarStates(true, true, false, false, false);
                    updateStarIcons(star1, star2, star3, star4, star5, states);
                    rating = 2;
                }
            });
            star3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean[] states = buildStarStates(true, true, true, false, false);
                    updateStarIcons(star1, star2, star3, star4, star5, states);
                    rating = 3;
                }
            });
            star4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean[] states = buildStarStates(true, true, true, true, false);
                    updateStarIcons(star1, star2, star3, star4, star5, states);
                    rating = 4;
                }
            });
            star5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean[] states = buildStarStates(true, true, true, true, true);
                    updateStarIcons(star1, star2, star3, star4, star5, states);
                    rating = 5;
                }
            });

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the platform email pattern, which the whole address must match, not just part of it.
     */
    private boolean isValidEmail(CharSequence address) {
        return Patterns.EMAIL_ADDRESS.matcher(address).matches();
    }

    // Обратная связь с приложением
    private void showBadEstimateDialog(final String rating) {
        try {
            final Dialog dialog = new Dialog(this.context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.bad_estimate_dialog);
            final LinearLayout linearLayout = dialog.findViewById(R.id.root_estimate_dialog);

            TextView title = dialog.findViewById(R.id.text_estimate_dialog);
            final EditText email = dialog.findViewById(R.id.emailEstimate);
            final EditText feedback = dialog.findViewById(R.id.textEstimate);
            final Button cancel = dialog.findViewById(R.id.cancelEstimate);
            final Button send = dialog.findViewById(R.id.sendEstimate);

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The device JSON is built before the email check, so it is built even when
                    // the address is rejected.
                    String deviceJson = DeviceInfo.buildDeviceJson(ChannelsFragment.this.context);
                    String address = email.getText().toString();
                    String feedbackText = feedback.getText().toString();
                    String androidId;
                    // Both branches read the same id in the same way; the only difference is that
                    // a typed address must pass isValidEmail first.
                    if (address.length() > 0) {
                        if (ChannelsFragment.this.isValidEmail(address)) {
                            String androidId2 = Settings.Secure.getString(ChannelsFragment.this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                            androidId = androidId2 != null ? androidId2 : "";
                        } else {
                            Toast.makeText(ChannelsFragment.this.context, "Неверный формат EMAIL", Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else {
                        androidId = Settings.Secure.getString(ChannelsFragment.this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        if (androidId == null) {
                            androidId = "";
                        }
                    }
                    ChannelsFragment.this.sendFeedback(rating, androidId, address, feedbackText, deviceJson);
                    dialog.dismiss();
                }
            });

            // Unlike the rating dialog, only the dark and standard themes recolour here, and any
            // other theme keeps the layout's colours.
            ThemeManager.Theme theme = ThemeManager.getTheme(this.getContext());
            if (theme == ThemeManager.Theme.dark) {
                linearLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                title.setTextColor(getResources().getColor(R.color.colorBlack));
                cancel.setTextColor(getResources().getColor(R.color.colorBlack));
                send.setTextColor(getResources().getColor(R.color.colorBlack));
                email.setTextColor(getResources().getColor(R.color.colorBlack));
                feedback.setTextColor(getResources().getColor(R.color.colorBlack));
            } else if (theme == ThemeManager.Theme.standard) {
                linearLayout.setBackgroundColor(getResources().getColor(R.color.colorLightNight));
                title.setTextColor(getResources().getColor(R.color.colorWhite));
                cancel.setTextColor(getResources().getColor(R.color.colorWhite));
                send.setTextColor(getResources().getColor(R.color.colorWhite));
                email.setTextColor(getResources().getColor(R.color.colorWhite));
                feedback.setTextColor(getResources().getColor(R.color.colorWhite));
            }
            // The dialog is shown only after its listeners and colours are in place.
            dialog.show();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the store page for this package through a market: URI. If no activity handles it, a
     * second ACTION_VIEW intent built from the package name is tried, and any exception there is
     * printed.
     */
    private void openMarket() {
        try {
            String packageName = this.context.getPackageName();
            try {
                this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://=" + packageName)));
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Loads extra info asynchronously, then sends one rating whose text is the info (or "Error
     * info") followed by DeviceInfo.deviceInfoString() and then the user's text. For example,
     * onError with the text "slow" sends "Error info", then the device string, then "slow".
     */
    private void sendFeedback(final String rating, final String androidId, final String email, final String onlyFeedback, final String deviceDetails) {
        InfoLoader loader = new InfoLoader();
        loader.setCallback(new InfoLoader.Callback() {
            @Override
            public void onLoaded(String result) {
                RatingSender.sendRating(rating, androidId, email, result + DeviceInfo.deviceInfoString() + onlyFeedback, deviceDetails);
            }

            @Override
            public void onError(Exception e) {
                RatingSender.sendRating(rating, androidId, email, "Error info" + DeviceInfo.deviceInfoString() + onlyFeedback, deviceDetails);
            }

            @Override
            public void onEmpty() {
                RatingSender.sendRating(rating, androidId, email, "Error info" + DeviceInfo.deviceInfoString() + onlyFeedback, deviceDetails);
            }
        });
        loader.load();
    }

    /**
     * Used by the high-rating path, with no email and the first info result as the user text.
     * sendFeedback then loads info again, so the text sent is the second result, the device
     * string, then the first result.
     */
    private void sendRating(String rating, String onlyFeedback) {
        String deviceJson = DeviceInfo.buildDeviceJson(this.context);
        String androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        sendFeedback(rating, androidId != null ? androidId : "", "", onlyFeedback, deviceJson);
    }

    // Скрыть плашку обновления
    private void hideUpdatePanel() {
        Animation hideAnimation = AnimationUtils.loadAnimation(this.context, R.anim.upgrade_visible_gone);
        this.updatePanel.startAnimation(hideAnimation);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ChannelsFragment.this.updatePanel.setVisibility(View.GONE);
            }
        });
    }

    // Скачать каналы
    private void checkVersion() {

        String validUntil = PrefsStore.getValidUntil(context);

        boolean validUntilInactual = false;

        if (validUntil != null) {

            if (TimeOffsetUtils.isBefore(validUntil, Prefs.getTimeZoneValue(context))) {

                return;
            }

            validUntilInactual = true;
        }

        loadChannels(validUntilInactual);
    }

    /**
     * Requests the playlist with the device JSON, the hour part of the time zone value and the
     * stored flag. A reply is parsed as JSON and handed to channelsListener; an error or an empty
     * answer calls onLoadFailed with validUntilInactual.
     */
    private void loadChannels(boolean validUntilInactual) {
        PlaylistLoader loader = new PlaylistLoader();
        loader.setCallback(new PlaylistLoader.Callback() {
            @Override
            public void onError(Exception e) {
                if (channelsListener != null) {
                    channelsListener.onLoadFailed(validUntilInactual);
                }
            }

            @Override
            public void onLoaded(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    channelsListener.onChannelsLoaded(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onEmpty() {
                if (channelsListener != null) {
                    channelsListener.onLoadFailed(validUntilInactual);
                }
            }
        });

        Context ctx = this.context;

        // Only the part before the colon is sent: a stored "5:30" sends "5", and with no context
        // the default "3:0" sends "3".
        String timeZoneValue = ctx != null

                ? Prefs.getTimeZoneValue(ctx) : "3:0";

        // false when there is no context.
        boolean moscowTimeZone = ctx != null && Prefs.getMoscowFlag(ctx);

        loader.load(

                DeviceInfo.buildDeviceJson(ctx),

                timeZoneValue.split(":")[0],

                moscowTimeZone
        );
    }

    public void setUpdateShown(boolean shown) {
        // Has an effect only when called before onCreateView, which reads the flag once.
        this.updateShown = shown;
    }

    @Override
    public void onResume() {
        // The views applyTheme touches exist by now, because onCreateView runs before onResume.
        super.onResume();
        // The theme is reapplied every time onResume runs, after super.
        applyTheme(ThemeManager.getTheme(getContext()));
    }

    /**
     * Clears search focus. Unless page sync is suppressed, it then makes the adapter select the
     * pager's current page, for example page 1 while star mode is on.
     */
    public void restoreViewPager() {
        searchView.clearFocus();
        if (btnStar != null) {
            int currentItem = viewPager.getCurrentItem();
            if (!suppressPageSync) {
                pagerAdapter.selectPage(currentItem);
            }
        }
    }

    /**
     * Passing true notifies onFullPanelChanged(false) and clears the search focus; the page is not
     * pushed then, as the list takes no focus while the player is over it. Passing false only
     * clears the flag.
     */
    public void setSuppressPageSync(boolean suppress) {
        suppressPageSync = suppress;
        if (suppress) {
            if (channelsListener != null) {
                channelsListener.onFullPanelChanged(false);
            }
            restoreViewPager();
        }
    }

    /**
     * The focus-loss handler in onCreateView turns this off, and callers turn it back on through
     * this method.
     */
    public void setSearchFocusable(boolean focusable) {
        searchView.setFocusable(focusable);
    }

    /**
     * Must be set before the user taps a channel or the menu and before the playlist reply
     * arrives, because those paths call it without a null check.
     */
    public void setListener(ChannelsListener channelsListener) {
        this.channelsListener = channelsListener;
    }

    public void showSearch(boolean iconified) {
        // True collapses the search view.
        searchView.setIconified(iconified);
        searchView.requestFocus();
    }

    /**
     * Callbacks to the host: channel taps, the playlist result or its failure with the
     * validUntilInactual flag from checkVersion, menu taps, and onFullPanelChanged, which this
     * fragment calls only with false.
     */
    public interface ChannelsListener {
        void onChannelClick(Channel channel, boolean fav, final int position);

        void onLoadFailed(boolean lackOfService);

        void onChannelsLoaded(JSONObject json);

        void onMenuClick();

        void onFullPanelChanged(boolean isFullPanel);
    }
}
