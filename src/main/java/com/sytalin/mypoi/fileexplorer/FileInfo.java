/*
 * One row of the file explorer list: a file or directory with a display name and a selection flag
 * inherited from Selectable. Directory names get a trailing slash and the parent entry shows as
 * "../"; only data files can toggle their selection. Equality and hash code follow the wrapped
 * File, and compareTo sets the order in which rows are sorted.
 */
package com.sytalin.mypoi.fileexplorer;

import com.sytalin.mypoi.data.model.Description;
import com.sytalin.mypoi.data.model.Selectable;

import java.io.File;
import java.util.Set;

public class FileInfo extends Selectable implements Comparable {
    /**
     * Note: this is a DB ignored class
     */

    private File file;
    private String name;
    private String path;
    private boolean isRoot;

    public FileInfo(File file, boolean isRoot) {
        this.file = file;
        this.isRoot = isRoot;
        this.path = file.getPath();
        // Example: parent entry gives "../", directory maps gives "maps/", file a.kml gives
        // "a.kml".
        this.name = (isRoot) ? "../" : file.isDirectory() ? file.getName() + "/" : file.getName();
    }

    public FileInfo(Description description) {
        this(new File(description.getFileName()), false);
        setSelected(description.isSelected());
    }

    /**
     * Selection depends on check against the currently selected files
     *
     * @param file     - current file name
     * @param selected - currently selected files
     */
    public FileInfo(File file, Set<File> selected) {
        this(file, false);
        // Selection comes from set membership, so it relies on File equality, which compares path
        // names as given.
        setSelected(selected.contains(file));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FileInfo) {
            return file.equals(((FileInfo) o).file);
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return this.file.hashCode();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public File getFile() {
        return file;
    }

    public boolean isDataFile() {
        return !file.isDirectory();
    }

    @Override
    public void switchSelected() {
        if (isDataFile()) {
            super.switchSelected();
        }
    }

    @Override
    protected String getTableName() {
        return null;
    }

    @Override
    public String toString() {
        return selectize(name); // display selected item with *
    }

    /**
     * Sort order puts the parent entry first, then directories before files, then sorts by display
     * name; e.g. "maps/" comes before "a.kml" although "a" sorts before "m". Arguments that are
     * not a FileInfo compare as equal.
     */
    @Override
    public int compareTo(Object file) {
        if (file instanceof FileInfo) {
            if (this.isRoot) {
                return -1;
            }
            if (((FileInfo) file).isRoot) {
                return 1;
            }
            if (this.file.isDirectory() == ((FileInfo) file).file.isDirectory()) {
                return this.name.compareTo(((FileInfo) file).name);
            } else {
                return this.file.isDirectory() ? -1 : 1;
            }
        }
        return 0;
    }

}
