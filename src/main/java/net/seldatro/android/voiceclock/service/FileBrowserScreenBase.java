/*
 * Activity that lets the user walk folders under a root given by the launching intent and returns
 * the path of the file they tap. onCreate reads the extras, picks the start folder and wires up
 * the list. show rebuilds the parallel entries list and adapter labels for one folder. open either
 * descends into a folder or sets RESULT_OK and finishes. The current folder is saved across
 * recreation under "CurrentPath", and that saved value takes priority over the intent's start
 * path.
 */
package net.seldatro.android.voiceclock.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.seldatro.android.res.R;

/**
 * ファイルブラウザ画面<br/>
 * "RootDirectory" 以下のフォルダとファイルを一覧し、"SelectedPath" のフォルダから表示を始めます。
 * 選ばれたファイルを "SelectedPath"(絶対パス)・"FileName"・"IsExternal" で RESULT_OK として返します。
 */
public class FileBrowserScreenBase extends AppCompatActivity {

    private File root;

    private File current;

    /**
     * Holds files in the same order as the adapter's labels, so a click position indexes both.
     * When the ".." row is present, it is the parent folder at index 0.
     */
    private final List<File> entries = new ArrayList<>();

    private ArrayAdapter<String> adapter;

    private TextView pathView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser);

        final Intent intent = getIntent();
        final String title = intent.getStringExtra("Title");
        if (title != null) {
            setTitle(title);
        }
        final String rootPath = intent.getStringExtra("RootDirectory");
        // With no root extra, the whole file system from "/" can be browsed.
        root = new File(rootPath != null ? rootPath : "/");
        final String startPath = (savedInstanceState != null)
                ? savedInstanceState.getString("CurrentPath") : intent.getStringExtra("SelectedPath");
        final File start = (startPath != null) ? new File(startPath) : root;

        pathView = (TextView) findViewById(R.id.path);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        final ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                open(entries.get(position));
            }
        });

        // The start folder is used only if it is an existing directory whose absolute path begins
        // with the root's path. Otherwise browsing starts at the root.
        show((start.isDirectory() && start.getAbsolutePath().startsWith(root.getAbsolutePath())) ? start : root);
    }

    /**
     * フォルダの中身を表示します。ルートより下のフォルダでは先頭に親フォルダ("..")を表示します。
     */
    private void show(final File directory) {
        current = directory;
        pathView.setText(directory.getAbsolutePath());
        entries.clear();
        adapter.clear();
        // Comparing absolute paths keeps the user from stepping above the root, because the ".."
        // row exists only below it.
        if (!directory.getAbsolutePath().equals(root.getAbsolutePath())) {
            entries.add(directory.getParentFile());
            adapter.add("..");
        }
        // listFiles returns null for an unreadable folder or an I/O error, which leaves only the
        // ".." row.
        final File[] files = directory.listFiles();
        if (files != null) {
            // Folders come before files, and names within each group sort case-insensitively, for
            // example "Music/", "alarm.ogg", "Beep.mp3".
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(final File lhs, final File rhs) {
                    if (lhs.isDirectory() != rhs.isDirectory()) {
                        return lhs.isDirectory() ? -1 : 1;
                    }
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });
            for (final File file : files) {
                entries.add(file);
                adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void open(final File file) {
        if (file.isDirectory()) {
            show(file);
        } else {
            final Intent data = new Intent();
            data.putExtra("SelectedPath", file.getAbsolutePath());
            data.putExtra("FileName", file.getName());
            // IsExternal is always false for a file picked in this screen.
            data.putExtra("IsExternal", false);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // current is set by show during onCreate, so it is non-null once onCreate has run.
        outState.putString("CurrentPath", current.getAbsolutePath());
    }
}
