/*
 * Shows the app's in-memory log lines in a list and lets the user export them as a file, clear
 * them, or turn the Countly analytics module on or off. The list reads MyApp's static logList, the
 * same store that MyApp.addLog writes to. After each delete, initData builds a new adapter.
 */
package com.evlavo.mercedesbenskey;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlavo.mercedesbenskey.Logger.LogHolderAdapter;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;

import ly.count.android.sdk.Countly;

public class LogActivity extends AppCompatActivity {
    RecyclerView listLogs;
    LogHolderAdapter logsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sgerot_logger_activity);
        listLogs = findViewById(R.id.listLogs);
        listLogs.setLayoutManager(new LinearLayoutManager(this));
        initData();
        // The button label shows whether Countly has been started in this process.
        updateBtnText(((MyApp) getApplication()).countlyStarted);
    }


    private void initData() {
        MyApp app = ((MyApp) getApplication());
        // Creates the shared list if nothing has been logged yet, so the adapter is given a list
        // object.
        if(app.logList == null)
            app.logList = new ArrayList<>();
        logsAdapter = new LogHolderAdapter();
        // MyApp.deleteLogs swaps in a new list, so initData has to hand the new list to a new
        // adapter.
        logsAdapter.updateLogs(app.logList);
        listLogs.setAdapter(logsAdapter);
    }

    public void ExportLogs(View view){
        // The CSV file is shared through a FileProvider under the "sgerot4.provider" authority,
        // which must match a provider the app declares; the MIME type is guessed from the file
        // name.
        File file = logsAdapter.createCSVLogFile();
        Uri fileURI = FileProvider.getUriForFile(
                MyApp.getInstance(), "sgerot4.provider",file);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(URLConnection.guessContentTypeFromName(file.getName()));
        intent.putExtra(Intent.EXTRA_STREAM, fileURI);
        startActivity(Intent.createChooser(intent, "Share File"));
    }

    /**
     * Turns the analytics module (Countly) off with its own halt, or on again through
     * MyApp.startCountly; the button then names what a next tap does.
     */
    public void toggleModule(View view){
        MyApp app = (MyApp) getApplication();
        if (app.countlyStarted) {
            Countly.sharedInstance().halt();
            app.countlyStarted = false;
        } else {
            app.startCountly();
        }
        updateBtnText(app.countlyStarted);
    }

    private void updateBtnText(boolean isCountlyOn) {
        Button btn = findViewById(R.id.btnFakePush);
        if(isCountlyOn) {
            btn.setText("Turn off");
        } else {
            btn.setText("Turn on");
        }
    }

    public void deleteLogs(View view) {
        MyApp.deleteLogs();
        initData();
    }
}
