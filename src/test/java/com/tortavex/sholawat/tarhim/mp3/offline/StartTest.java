package com.tortavex.sholawat.tarhim.mp3.offline;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void opensWithTracks() {
        Services services = new Services();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.tortavex.sholawat.tarhim.mp3.offline");
        Audio419261 a = Robolectric.buildActivity(Audio419261.class, launch).setup().get();
        services.run();
        RecyclerView rv = a.findViewById(R.id.recycler);
        ViewGroup rows = (ViewGroup) rv.getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText());
        }
        System.out.println(Audio419261_PlaylistManager.readStatus(a));
        assertEquals(3, rows.getChildCount());
    }
}
