/*
 * These plain JVM tests build an app-stage config in JSON with one feature per type string and
 * check that Jackson reads each feature into its own Feature subclass. They also check that
 * ConfigDetails finds features by id and by class, and reports the stage's type.
 */
package com.brivivel.android.app;

import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.config.ConfigDetails;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.fake.*;
import com.brivivel.android.app.model.features.guide.*;
import com.brivivel.android.app.model.features.guide.list.*;
import com.brivivel.android.app.model.features.guide.page.*;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class ModelTest {

    @Test
    public void everyFeatureTypeReadsIntoItsClassAndIsFoundByIdAndClass() throws Exception {
        // types and classes are paired by index, so the two lists must keep the same order and
        // length.
        List<String> types = Arrays.asList("schedule", "speakers", "exhibitors", "sponsors", "about", "map",
                "exhibitMap", "news", "twitter", "webview", "timeline", "people", "attendee", "events",
                "eventCode", "badges");
        List<Class<?>> classes = Arrays.asList(ScheduleFeature.class, SpeakersFeature.class,
                ExhibitorsFeature.class, SponsorsFeature.class, AboutFeature.class, MapFeature.class,
                ExhibitMapFeature.class, NewsFeature.class, TwitterFeature.class, WebViewFeature.class,
                TimeLineFeature.class, PeopleFeature.class, AttendeeFeature.class, EventFeature.class,
                EventCodeFeature.class, BadgesFeature.class);
        StringBuilder json = new StringBuilder("{\"version\":\"7\",\"data\":{\"type\":\"event\",\"features\":[");
        for (int i = 0; i < types.size(); i++) {
            // The first entry is {"id":"f0","type":"schedule","name":"N0","extra":1}. A comma is
            // written only before the entries after it.
            json.append(i == 0 ? "" : ",").append("{\"id\":\"f").append(i).append("\",\"type\":\"")
                    .append(types.get(i)).append("\",\"name\":\"N").append(i).append("\",\"extra\":1}");
        }
        json.append("]}}");
        // The mapper is set not to fail on unknown properties, so the extra field in every feature
        // cannot stop the read.
        AppStageConfig config = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(json.toString(), AppStageConfig.class);
        ConfigDetails data = config.data;

        for (int i = 0; i < types.size(); i++) {
            Feature feature = data.getFeatureById("f" + i);
            assertEquals(classes.get(i), feature.getClass());
            // Each class must match exactly one feature, the one built from its type string.
            assertEquals(Arrays.asList(feature), data.getFeaturesByClass(classes.get(i)));
        }
        assertNull(data.getFeatureById("missing"));
        // Asking for the base Feature class returns every feature in config order, so index 1 is
        // the same object as f1.
        assertSame(data.getFeatureById("f1"), data.getFeaturesByClass(Feature.class).get(1));
        assertFalse(data.isSingle());
        // The config's data type "event" reads into the event constant, and such a stage is not
        // single.
        assertEquals(ConfigDetails.AppStageType.event, data.getType());
    }
}
