/*
 * Shows the log lines in a RecyclerView and exports them as a two-column CSV. updateLogs hands
 * over the list to draw, and the rows are plain TextViews built in code. createCSVLogFile splits
 * each line at the first time separator, then quotes both parts.
 */
package com.evlavo.mercedesbenskey.Logger;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evlavo.mercedesbenskey.MyApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Shows the app's log lines (MyApp.logList), one text row each, and writes them to a CSV file in
 * the cache folder that the app's FileProvider serves.
 */
public class LogHolderAdapter extends RecyclerView.Adapter<LogHolderAdapter.LogHolder> {

    private static final String CSV_FILE_NAME = "mbk_logs.csv";
    /**
     * MyApp.addLog puts this between the time and the message.
     */
    private static final String TIME_SEPARATOR = " - ";

    private ArrayList<String> mLogs = new ArrayList<>();

    public LogHolderAdapter() {

    }

    /**
     * Keeps the given list itself, so lines added to it later show on the next redraw.
     */
    public void updateLogs(ArrayList<String> logs) {
        // A null list becomes an empty one, so getItemCount and binding never see null.
        mLogs = (logs != null) ? logs : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public LogHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView textView = new TextView(parent.getContext());
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The sides get 8 dp of padding and the top and bottom get half that; at density 2.0 that
        // is 16 px and 8 px.
        int padding = (int) (8 * parent.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        return new LogHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull LogHolder holder, int position) {
        holder.mText.setText(mLogs.get(position));
    }

    @Override
    public int getItemCount() {
        return mLogs.size();
    }

    /**
     * One row per log line: the time, then the message, each quoted. The file is rewritten on
     * every export. Returns the file even when writing fails part way, with what was written.
     */
    public File createCSVLogFile() {
        File file = new File(MyApp.getInstance().getCacheDir(), CSV_FILE_NAME);
        // The try-with-resources closes and flushes the writer even when a write throws.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8)) {
            writer.write("time,message\n");
            // The loop walks a copy, so lines added to the shared list during the write cannot end
            // it with a ConcurrentModificationException.
            for (String line : new ArrayList<>(mLogs)) {
                // indexOf finds the first separator, so a message that contains " - " stays whole.
                // "10:02:11 - A - B" gives the time "10:02:11" and the message "A - B"; a line
                // without a separator gets an empty time.
                int separator = line.indexOf(TIME_SEPARATOR);
                String time = (separator < 0) ? "" : line.substring(0, separator);
                String message = (separator < 0) ? line : line.substring(separator + TIME_SEPARATOR.length());
                writer.write(csvField(time) + "," + csvField(message) + "\n");
            }
        } catch (IOException e) {
            MyApp.addLog("LogHolderAdapter", "Writing the log file failed: " + e.getMessage());
        }
        return file;
    }

    private static String csvField(String value) {
        // Inner quotes are doubled as CSV expects, so say "hi" becomes "say ""hi""" inside the
        // outer quotes. Commas and line breaks then stay within one field.
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    static class LogHolder extends RecyclerView.ViewHolder {
        final TextView mText;

        LogHolder(TextView itemView) {
            super(itemView);
            mText = itemView;
        }
    }
}
