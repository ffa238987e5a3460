package com.lanvadex.v2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Optional;
import com.lanvadex.v2.box.BoxApi;
import com.lanvadex.v2.box.Entry;
import com.lanvadex.v2.box.Folder;
import com.lanvadex.v2.util.MGAsyncTask;
import com.lanvadex.v2.view.MGBaseFragment;
import com.lanvadex.v2.view.MGFilePickerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Displays and allows the user to select files located in Box
 */
public class MGFilePickerActivity extends MGBaseActivity {
    private static final String TAG = "MGFilePickerActivity";
    @Inject
    protected BoxApi boxApi;

    /* Limit the file extension to only the following file types */
    private final String[] allowedExtensions = new String[] {"png", "jpeg", "jpg"};
    /* Currently displayed list of file ids */
    @NotNull
    private List<String> fileIds;
    /* Maps the file id to Box file object */
    @NotNull
    private Map<String, BoxFile> fileMap;
    /* Keep track of path as stack so we can backtrack when user presses back */
    @NotNull
    private Stack<String> pathStack;
    /* Path to list of file ids at the path */
    @NotNull
    private Map<String,List<String>> pathToFileIds;

    private String currPath;
    private String channel;
    private String accessToken;

    /* Box root id is 0 */
    private static final String BOX_ROOT_ID = "0";

    private ImageButton refreshButton;

    public enum FileType {
        IMAGE,
        FOLDER
    }

    public static class BoxFile implements Comparable<BoxFile> {

        private String id;
        private String name;
        private FileType type;

        public BoxFile(String id, String name, FileType type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }
        public String getId() {
            return id;
        }
        public String getName() {
            return name;
        }
        public FileType getType() {
            return type;
        }
        @Override
        public int compareTo(@NotNull BoxFile boxFile) {
            int result = 0;
            switch (this.type) {
                case FOLDER:
                    if (boxFile.getType().equals(FileType.FOLDER)) {
                        result = this.name.compareToIgnoreCase(boxFile.getName());
                    }
                    else {
                        result = -1;
                    }
                    break;
                case IMAGE:
                    if (boxFile.getType().equals(FileType.FOLDER)) {
                        result = 1;
                    }
                    else {
                        result = this.name.compareToIgnoreCase(boxFile.getName());
                    }
                    break;
            }
            return result;
        }
    }

    {
        fileIds = new ArrayList<>();
        fileMap = new ConcurrentHashMap<>();
        pathStack = new Stack<>();
        pathToFileIds = new HashMap<>();
    }

    /**
     * Adds the source to the intent and start the MGImageViewActivity.
     * @param fileId the box file id
     */
    public void startImageViewActivity(String fileId) {
        Intent intent = new Intent(this, MGImageViewActivity.class);
        String source = "https://api.box.com/2.0/files/" + fileId + "/content";
        intent.putExtra("source", source);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("channel", channel);
        intent.putExtra("source_type", (byte) 3);
        startActivity(intent);
    }

    /**
     * Back button listener
     */
    @NotNull
    private View.OnClickListener backListener
            = new View.OnClickListener() {
        public void onClick(View view) {
            goBack();
        }
    };

    /* Retrieves the ids at the current path */
    public void refresh() {
        /* Set the current title */
        setTitle();

        new MGAsyncTask<Void,Void,List<String>>() {
            @Override
            public List<String> doInBackground(Void... unused) {
                return getFileIds(currPath);
            }

            @Override
            public void onPostExecute(@NotNull List<String> ids) {
                fileIds.clear();
                fileIds.addAll(ids);
                getView().refresh();
            }
        }.customExecute();
    }

    @NotNull
    private View.OnClickListener refreshListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new MGAsyncTask<Void,Void,List<String>>() {
               @Override
               public void onPreExecute() {
                   refreshButton.setEnabled(false);
                   refreshButton.setImageResource(R.drawable.refresh_disabled);
                   getView().resetView();
               }
                @Override
                @Nullable
                public List<String> doInBackground(Void... unused) {
                    /* Don't use the pathToFileIds cache here. Just refresh from the root */
                    Folder folder = boxApi.folder(accessToken, BOX_ROOT_ID);
                    return processResponse(folder);
                }

                @Override
                public void onPostExecute(List<String> ids) {
                    fileIds.clear();
                    fileIds.addAll(ids);
                    pathStack.clear();
                    currPath = BOX_ROOT_ID + "/";
                    setTitle();
                    getView().refresh();
                    refreshButton.setImageResource(R.drawable.refresh);
                    refreshButton.setEnabled(true);
                }
            }.customExecute();
        }
    };
    
    @NotNull
    public List<String> getAdapterList()
    {
        return fileIds;
    }

    /**
     * Hierarchy navigation. Goes back a single level and displays its
     * contents, or finishes at the top level.
     */
    private void goBack() {
        if (pathStack.isEmpty()) {
            finish();
        }
        else {
            currPath = pathStack.pop();
            refresh();
        }
    }

    /**
     * Hierarchy navigation. Goes into the given folder and displays its
     * contents.
     */
    public void goDown(String path) {
        pathStack.push(currPath); // Keep track of path
        currPath = path;
        refresh();
    }

    /**
     * @param path the box path
     * @return the list of ids in the current folder
     */
    @NotNull
    private List<String> getFileIds(String path) {
        List<String> result;
        if (pathToFileIds.containsKey(path)) {
            result = pathToFileIds.get(path);
        }
        else {
            Folder folder = boxApi.folder(accessToken, path);
           result = processResponse(folder);
        }
        return result;
    }

    /**
     * Sets the action bar title
     */
    private void setTitle() {
        final View actionBarView = getSupportActionBar().getCustomView();
        final TextView titleField = (TextView) actionBarView.findViewById(R.id.center_text);
        String title;
        if (pathStack.isEmpty()) {
            title = "Box";
        }
        else {
            BoxFile boxFile = fileMap.get(currPath);
            title = boxFile.getName();
        }
        titleField.setText(title);
        titleField.setVisibility(View.VISIBLE);
    }

    /**
     * @param folder the box folder object
     */
    @NotNull
    private List<String> processResponse(@NotNull Folder folder) {
        List<String> currFileIds = new ArrayList<>();
        if (folder.itemCollection == null) {
            Crashlytics.log(Log.INFO, TAG, "folder is " + folder);
        }
        else {
            for (Entry boxEntry : folder.itemCollection.entries) {
                /* Assumes type to be file */
                FileType fileType = FileType.IMAGE;
                /* Checks if object is folder and changes type accordingly */
                if ("folder".equals(boxEntry.type)) {
                    fileType = FileType.FOLDER;
                }
                else {
                    /* If the object is a file, checks if the file type is in allowedExtensions */
                    if (!isExtensionValid(boxEntry.name)) {
                        continue;
                    }
                }
                BoxFile boxFile = new BoxFile(boxEntry.id, boxEntry.name, fileType);
                fileMap.put(boxEntry.id, boxFile);
                currFileIds.add(boxEntry.id);
            }
        }
        return currFileIds;
    }

    /**
     * @param fileWithExtension file with the extension (eg 123.png).
     * @return True if the extension is in allowedExtensions, false otherwise
     */
    private boolean isExtensionValid(@NotNull String fileWithExtension)
    {
        int extensionIndex = fileWithExtension.lastIndexOf(".");
        /* Because extensionIndex is not guaranteed to start at 0, we have to make sure
         * there's a preceding value */
        if (extensionIndex >= 1)
        {
            String actualExtension = fileWithExtension.substring(extensionIndex + 1);
            for (String validExtension : allowedExtensions)
            {
                if (actualExtension.equalsIgnoreCase(validExtension))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gets the file from fileMap
     * @param key the given box file id
     * @return a box file
     */
    @NotNull
    public Optional<BoxFile> getFile(String key) {
        return fileMap.containsKey(key) ? Optional.of(fileMap.get(key)) : Optional.<BoxFile>absent();
    }

    /* Ensures that MGFilePickerActivity is launched with required data */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getIntent().hasExtra("channel")) {
            finish();
        }
        else {
            channel = getIntent().getStringExtra("channel");
            accessToken = getIntent().getStringExtra("access_token");
            currPath = BOX_ROOT_ID + "/"; // Starts at the root
        }
    }
    @NotNull
    private MGFilePickerFragment getView() {
        MGFilePickerFragment fragment =
                (MGFilePickerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            fragment = (MGFilePickerFragment) Fragment.instantiate(this,
                    MGFilePickerFragment.class.getName());
        }
        return fragment;
    }

    @Override
    @NotNull
    protected MGBaseFragment getMainFragment() {
        return getView();
    }

    @Override
    protected void initActionBarView() {
        final View actionBarView = getSupportActionBar().getCustomView();
        actionBarView.findViewById(R.id.back).setOnClickListener(backListener);
        // Setup the refresh button
        refreshButton = (ImageButton)actionBarView.findViewById(R.id.right_button);
        refreshButton.setImageResource(R.drawable.refresh);
        refreshButton.setVisibility(View.VISIBLE);
        refreshButton.setOnClickListener(refreshListener);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }
    @Override
    @NotNull
    protected String getLabel() {  return TAG; }
}
