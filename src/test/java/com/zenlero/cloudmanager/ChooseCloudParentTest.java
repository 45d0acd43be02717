package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.zenlero.cloudmanager.devicetree.TreeItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The cloud folder chooser opens on the tree's root and returns the folder shown (3) or nothing (4). */
@RunWith(RobolectricTestRunner.class)
public class ChooseCloudParentTest {
    @Test
    public void returnsShownFolder() {
        ChooseCloudParentActivity a = Robolectric.buildActivity(ChooseCloudParentActivity.class).setup().get();
        a.findViewById(R.id.positive_btn).performClick();
        assertEquals(3, shadowOf(a).getResultCode());
        TreeItem chosen = (TreeItem) shadowOf(a).getResultIntent().getSerializableExtra("current_folder_name");
        assertEquals(com.zenlero.cloudmanager.utils.AppSettings.Companion.getInstance(a).getDeviceTree().fullName(), chosen.fullName());

        ChooseCloudParentActivity b = Robolectric.buildActivity(ChooseCloudParentActivity.class).setup().get();
        b.findViewById(R.id.close_btn).performClick();
        assertEquals(4, shadowOf(b).getResultCode());
    }
}
