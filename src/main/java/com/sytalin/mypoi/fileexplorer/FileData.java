/*
 * Serializable carrier for the chosen data-file descriptions and their tags, passed between
 * activities as an intent extra.
 */
package com.sytalin.mypoi.fileexplorer;

import com.sytalin.mypoi.data.model.Description;
import com.sytalin.mypoi.data.model.Tag;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class FileData implements Serializable {

    private Collection<Description> selectedDescr;
    private Collection<Tag> tags;

    public FileData(Collection<Description> selectedDescr) {
        this.selectedDescr = selectedDescr;
        // Collections.EMPTY_LIST is immutable, so tags from this constructor cannot be added to.
        tags = Collections.EMPTY_LIST;
    }

    public FileData(Collection<Description> selectedDescr, Collection<Tag> tags) {
        this.selectedDescr = selectedDescr;
        this.tags = tags;
    }

    /**
     * Builds one Description per file; a failing Description construction throws IOException, and
     * tags stays null, so getTags returns null here.
     */
    public FileData(List<File> files) throws IOException {
        selectedDescr = new HashSet<>(files.size());
        for (File file : files) {
            selectedDescr.add(new Description(file));
        }
    }

    public Collection<Description> getSelectedDescr() {
        return selectedDescr;
    }

    public Collection<Tag> getTags() {
        return tags;
    }
}
