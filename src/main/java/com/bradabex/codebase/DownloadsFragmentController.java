/*
 * Screen fragment that lists downloads through a DownloadsAdapter and opens the tapped item. A
 * course goes to its lessons screen using the course feed held by the download manager; anything
 * else goes to a single lesson screen. The list is reloaded on every resume so it reflects
 * downloads finished or added meanwhile.
 */
package com.bradabex.codebase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bradabex.codebase.model.Course;
import com.bradabex.codebase.model.CourseFeed;
import com.bradabex.codebase.model.DownloadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadsFragmentController extends BaseScreenFragment {

    protected DownloadsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.downloads_view, container, false);

        setupHeader(view);
        addSettingsButton();

        ListView listView = (ListView) view.findViewById(R.id.listView);

        adapter = new DownloadsAdapter(getActivity(), this, extraConfig, new ArrayList<DownloadInfo>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final DownloadInfo info = ((DownloadsAdapter)parent.getAdapter()).getItem(position);

                // the "No Downloads" placeholder row has no item
                if (info == null) {
                    return;
                }

                DownloadInfo i = info;

                // Entries that carry an operation use the operation's own info record in place of
                // the row's.
                if (info.getOperation() != null) {
                    i = info.getOperation().getInfo();
                }

                if (i.getType().equalsIgnoreCase("course")) {
                    Course course = (Course) i.getData();

                    CourseFeed feed = BaseDownloadManager.getInstance(getContext()).getCourseFeed(course);

                    Map<String, Object> extra = new HashMap<>();
                    extra.put("screen", "lessons");
                    // The course screen receives feedData as a plain string, while the lesson
                    // branch below passes a one-item list and null as the second data map.
                    extra.put("feedData", "item");
                    extra.put("headerTitleField", "course.title");

                    // Without a stored feed for the course, the tap does nothing.
                    if (feed != null) {

                        Map<String, Object> data = feed.toMap();
                        navigateOnClick(data, data, extra);

                    }
                } else {
                    Map<String, Object> extra = new HashMap<>();
                    extra.put("screen", "lesson");

                    List<String> feedData = new ArrayList<String>();
                    feedData.add("item");


                    extra.put("feedData", feedData);
                    extra.put("headerTitleField", "name");

                    navigateOnClick(i.getDataMap(), null, extra);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adapter != null) {
            // adapter is only set in onCreateView, so this check covers a resume before the view
            // exists.
            adapter.reloadDownloads();
        }
    }

}
