/*
 * Stand-in for the picker screen of the third-party file picker library
 * com.leon.lfilepickerlibrary, which no package registry serves. Built in code, no resources.
 */
package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the files under external storage (up to 4 folders deep) that end with one of the filter
 * extensions and pass the size test (is_greater ? size >= file_size : size <= file_size). A tap
 * returns RESULT_OK with the file in the string list extra "paths".
 */
public class PickerActivity extends Activity {
    private static final int MAX_DEPTH = 4;
    private String[] filter;
    private boolean is_greater;
    private long file_size;
    private ArrayList<String> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("选择文件");
        filter = getIntent().getStringArrayExtra("filter");
        is_greater = getIntent().getBooleanExtra("is_greater", true);
        file_size = getIntent().getLongExtra("file_size", 0);

        list_files(Environment.getExternalStorageDirectory(), 0);

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, files));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<String> paths = new ArrayList<>();
                paths.add(files.get(position));
                Intent intent = new Intent();
                intent.putStringArrayListExtra("paths", paths);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        setContentView(list);
    }

    private void list_files(File dir, int depth) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                if (depth < MAX_DEPTH) {
                    list_files(f, depth + 1);
                }
            } else if (pass(f)) {
                files.add(f.getAbsolutePath());
            }
        }
    }

    private boolean pass(File f) {
        boolean ext = filter == null;
        if (filter != null) {
            for (String s : filter) {
                if (f.getName().endsWith(s)) {
                    ext = true;
                }
            }
        }
        long size = f.length();
        return ext && (is_greater ? size >= file_size : size <= file_size);
    }
}
