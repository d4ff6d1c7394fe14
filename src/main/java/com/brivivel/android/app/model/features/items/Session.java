/*
 * Maps one schedule session with its times, speaker and track ids and files, and gives it identity
 * by id alone; search matches title, location and description.
 */
package com.brivivel.android.app.model.features.items;

import com.brivivel.android.app.data.Identifiable;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A session of a schedule. speakers and track hold speaker and track ids. Sessions with the same
 * id are equal.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Session implements Identifiable, SearchableItem {
    public String id;
    public String title;
    public String location;
    public String description;
    public Date startTime;
    public Date endTime;
    public List<String> speakers;
    public List<String> track;
    public List<FileItem> files;
    /** Not sent: the colour of the session's track, set by the app; -1 for none. */
    @JsonIgnore
    public int trackColor = -1;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public List<String> searchBy() {
        // Fixed-size list; null fields appear as null entries.
        return Arrays.asList(title, location, description);
    }

    @Override
    public boolean equals(Object o) {
        // Only id is compared, so a session parsed twice with other fields changed still counts as
        // the same one in sets or when removed from lists.
        return o instanceof Session && id != null && id.equals(((Session) o).id);
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, keeping the two consistent; a null id hashes to
        // 0.
        return id == null ? 0 : id.hashCode();
    }
}
