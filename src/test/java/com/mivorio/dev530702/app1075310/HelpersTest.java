package com.mivorio.dev530702.app1075310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void formatTimeSwitchesToHoursAtOneHour() {
        assertEquals("0:00", TimeFormatter.formatTime(-1));
        assertEquals("0:59", TimeFormatter.formatTime(59999));
        assertEquals("59:59", TimeFormatter.formatTime(3599999));
        assertEquals("1:00:00", TimeFormatter.formatTime(3600000));
    }

    @Test
    public void dateParserReadsFeedDatesAndGivesNullOtherwise() {
        long expected = 1055217600000L; // 2003-06-10 04:00:00 UTC
        assertEquals(expected, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
        assertEquals(expected, DateParser.parse("10 Jun 2003 06:00 +0200").getTime());
        assertEquals(expected, DateParser.parse("2003-06-10T04:00:00Z").getTime());
        assertNull(DateParser.parse("yesterday"));
    }

    @Test
    public void pagesAreFoundByClassNameAndTitledByTheirLabel() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(2, AppInfo.getPageIndex(context, Podcast40149.class.getName()));
        assertEquals(-1, AppInfo.getPageIndex(context, PodcastPreferences.class.getName()));
        assertEquals(context.getString(R.string.Podcast40149_activity_title), AppInfo.getPageTitle(context, 2));
        assertEquals(context.getString(R.string.app_name), AppInfo.getPageTitle(context, -1));
    }

    @Test
    public void upLeadsFromAnEpisodeScreenToItsListPageOnly() {
        MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();
        assertTrue(helper.isReachable(Robolectric.buildActivity(Podcast40149_Episode.class).get(), "material"));
        assertFalse(helper.isReachable(Robolectric.buildActivity(Podcast40149.class).get(), "material"));
    }
}
