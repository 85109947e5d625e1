/*
 * Binds a list of EpgEntry programme records to RecyclerView rows. Each row shows a time range,
 * the title and a description, with a placeholder when the description is missing. Formatting and
 * the "on air now" check both go through TimeOffsetUtils, using the offset and Moscow flag read
 * from Prefs once, in the constructor. During binding, the first row found inside its interval
 * becomes currentPosition and is shown bold on a highlighted background. The row at
 * currentPosition gets a white focus tint and the others a darker one. Taps on a row's title go to
 * the ProgramClickListener given to setOnProgramClickListener.
 */
package taltanor.ru.lite.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import guide.model.EpgEntry;

import limehd.ru.lise.R;

import taltanor.ru.mathlibrary.Prefs;
import taltanor.ru.mathlibrary.TimeOffsetUtils;

public class EpgAdapter extends RecyclerView.Adapter<EpgAdapter.ProgramViewHolder> {

    private boolean moscowTime = false;
    /**
     * Index of the row treated as current, which decides the white focus tint. It is set either by
     * the caller through setCurrentPosition or by the first bind whose programme is on air.
     */
    private int currentPosition = 0;
    /**
     * Set by the first on-air bind and never cleared, so later on-air rows still get the bold
     * styling but no longer move currentPosition.
     */
    private boolean currentFound = false;
    private List<EpgEntry> programs;
    private LayoutInflater inflater;
    private ProgramClickListener listener;
    /**
     * Offset string passed unchanged to TimeOffsetUtils for both the time formatting and the
     * interval check.
     */
    private String timeOffset;

    public EpgAdapter(Context context, List<EpgEntry> list){
        this.programs = list;
        this.inflater = LayoutInflater.from(context);
        // Without a context, the offset falls back to "3:0" and Moscow time stays off.
        if (context!=null) {
            this.timeOffset=Prefs.getTimeZoneValue(context);
            this.moscowTime=Prefs.getMoscowFlag(context);
        }else {
            this.timeOffset="3:0";
        }
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    @Override
    public int getItemCount() {
        return programs.size();
    }

    public int getCurrentPosition(){
        return currentPosition;
    }

    @Override
    public void onBindViewHolder(final ProgramViewHolder holder, final int position) {

        String start = programs.get(position).getBegin();
        String stop = programs.get(position).getEnd();
        String programTitle = programs.get(position).getTitle();
        String description = programs.get(position).getDesc();

        // The title follows the formatted range after one space.
        String timeText = TimeOffsetUtils.formatTimeRange(start, stop, timeOffset, moscowTime);
        timeText += " " + programTitle;

        // The test length()<=0 is the same as isEmpty(), so both null and "" get the placeholder
        // text.
        if(description==null||description.length()<=0){
            description = "Описание отсутствует";
        }

        holder.epgView.setText(description);
        holder.nameView.setText(timeText);

        if(TimeOffsetUtils.isWithinInterval(start, stop, timeOffset)){
            if(!currentFound) {
                currentPosition = position;
            }
            currentFound = true;
            holder.epgView.setTypeface(null, Typeface.BOLD);
            holder.layoutOfProgram.setBackgroundResource(R.drawable.background_current_layout_epg);
        }else {
            holder.epgView.setTypeface(null, Typeface.NORMAL);
            holder.layoutOfProgram.setBackgroundColor(Color.TRANSPARENT);
        }

        // position is captured at bind time, so a click reports the index this row was last bound
        // for. The listener field is read when the click happens, not when the row is bound.
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onProgramClick(position);
            }
        });

        // This compares against currentPosition after the interval check above, so a row that
        // became current during this same bind is already tinted white.
        int colorFilter = 0;
        if (currentPosition == position) {
            colorFilter =  holder.focusImage.getContext().getResources().getColor(R.color.colorWhite);
        } else {
            colorFilter =  holder.focusImage.getContext().getResources().getColor(R.color.colorAlphaMoreBlack);
        }

        holder.focusImage.setColorFilter(colorFilter, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public ProgramViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.epg_program_item, parent, false);
        return new ProgramViewHolder(view);
    }

    class ProgramViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layoutOfProgram;
        TextView nameView;
        TextView epgView;
        ImageView focusImage;
        ProgramViewHolder(View view){
            super(view);

            layoutOfProgram = view.findViewById(R.id.layout_of_program);
            nameView = view.findViewById(R.id.name_of_program);
            epgView = view.findViewById(R.id.epg_of_program);
            focusImage = view.findViewById(R.id.focusImage);
        }
    }

    public void setOnProgramClickListener(ProgramClickListener clickListener){
        this.listener = clickListener;
    }

    public interface ProgramClickListener {
        void onProgramClick(int position);
    }
}
