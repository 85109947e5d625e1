/*
 * Shows the programme guide for one channel, named by the "key" argument, as a vertical list.
 * onCreateView starts an AsyncTask that loads the entries from PrefsStore in the background. Its
 * onPostExecute then builds the EpgAdapter, scrolls to the entry that matches the current time and
 * tells the EpgListener the list is ready. After that the host moves the highlighted entry with
 * scrollToNextProgram and scrollToPreviousProgram, and the close button reports through the same
 * listener.
 */
package taltanor.ru.lite.channels;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import guide.model.EpgEntry;
import limehd.ru.lise.R;
import taltanor.ru.lite.adapter.EpgAdapter;
import taltanor.ru.lite.analytics.EventReporter;
import taltanor.ru.mathlibrary.Prefs;
import taltanor.ru.mathlibrary.PrefsStore;
import taltanor.ru.mathlibrary.TimeOffsetUtils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link EpgFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EpgFragment extends Fragment
        implements EpgAdapter.ProgramClickListener {

    /**
     * Callbacks to the host: the list was built, and the close button was pressed.
     */
    public interface EpgListener {
        void onProgramsLoaded();
        void onCloseClicked();
    }

    private RecyclerView programList;
    private EpgAdapter programAdapter;
    /**
     * Written on the background thread by loadPrograms and read on the UI thread only after
     * onPostExecute, which AsyncTask runs after doInBackground finishes. It can be null if no
     * context was available or the store returned null.
     */
    private List<EpgEntry> programs;

    /**
     * Read from the "key" argument in onCreate and passed to the load task.
     */
    private String channelKey;
    private EpgListener listener;
    private ImageView closeButton;
    private Context context;

    public EpgFragment() {
    }

    public static EpgFragment newInstance() {
        return new EpgFragment();
    }

    private void setupList() {
        // Runs on the UI thread from onPostExecute; programs may be null here.
        programAdapter = new EpgAdapter(getActivity(), programs);
        programAdapter.setOnProgramClickListener(this);
        programList.setLayoutManager(new LinearLayoutManager(getActivity()));
        programList.setAdapter(programAdapter);
        // Scrolling happens only after the adapter is attached, so the target position exists in
        // the list.
        scrollToCurrentProgram();
        if (listener != null) {
            listener.onProgramsLoaded();
        }
        // The handler is made on the UI thread, so the single refresh runs there after 60000 ms,
        // one minute. It runs once and is not repeated.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                programAdapter.notifyDataSetChanged();
            }
        }, 60000);
        EventReporter.reportTvListOpened();
    }

    private void scrollToCurrentProgram() {
        // The offset comes from Prefs when a context exists; otherwise a fixed fallback string is
        // used.
        String timeZoneOffset;
        if(context != null) {
            timeZoneOffset = Prefs.getTimeZoneValue(context);
            Prefs.getMoscowFlag(context);
        }
        else
        {
            timeZoneOffset = "3:0";
        }

        // With no programmes loaded, nothing scrolls.
        if (programs == null)
            return;
        // Scrolls to the first entry whose begin and end TimeOffsetUtils.isWithinInterval accepts
        // under the offset. If no entry matches, the new list stays at its first row.
        for (int i = 0; i < programs.size(); ++i) {
            if (TimeOffsetUtils.isWithinInterval(programs.get(i).getBegin(), programs.get(i).getEnd(), timeZoneOffset)) {
                programList.scrollToPosition(i);
                break;
            }
        }
    }

    private void loadPrograms(String channelKey) {
        // Called from doInBackground, so PrefsStore reads storage off the UI thread.
        programs = PrefsStore.loadEpg(context, channelKey);
    }

    /**
     * Example: with current position 4 and 10 items, pos becomes 5. The list scrolls there and
     * rows 5 and 4 are redrawn, so the old highlight clears. At the last item nothing happens.
     */
    public void scrollToNextProgram() {
        if(programAdapter != null) {
            int pos = programAdapter.getCurrentPosition() + 1;
            if (pos < programAdapter.getItemCount()) {
                programList.smoothScrollToPosition(pos);
                programAdapter.setCurrentPosition(pos);
                programAdapter.notifyItemChanged(pos);
                programAdapter.notifyItemChanged(pos-1);
            }
        }
    }

    /**
     * Mirrors scrollToNextProgram. At position 0 nothing happens; otherwise the new row and the
     * row above the old one are redrawn.
     */
    public void scrollToPreviousProgram() {
        if(programAdapter != null) {
            int pos = programAdapter.getCurrentPosition() - 1;
            if (pos >= 0) {
                programList.smoothScrollToPosition(pos);
                programAdapter.setCurrentPosition(pos);
                programAdapter.notifyItemChanged(pos);
                programAdapter.notifyItemChanged(pos+1);
            }
        }
    }

    /**
     * Program clicks are accepted but have no effect.
     */
    @Override
    public void onProgramClick(int pos) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate needs an arguments Bundle with a "key" string; without arguments this line
        // throws.
        channelKey = getArguments().getString("key");
        context = getContext();
    }

    public void setListener(EpgListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.epg_layout, container, false);
        // onCreate may run before a context is available, so this tries again before the load task
        // needs it.
        if(context == null) context = getContext();

        programList = rootView.findViewById(R.id.recycler_program_list);
        closeButton = rootView.findViewById(R.id.closeEpgButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCloseClicked();
                }
            }
        });
        // The load runs each time the view is created, so programs are read again after the view
        // is rebuilt.
        new LoadProgramTask().execute(channelKey);

        return rootView;
    }

    /**
     * An inner class, so it can reach the fragment's fields and keeps a reference to the fragment
     * while it runs.
     */
    class LoadProgramTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            // Without a context the load is skipped, and setupList still runs with whatever
            // programs already holds.
            if(context != null) loadPrograms(strings[0]);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            setupList();
        }
    }
}
