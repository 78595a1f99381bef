/*
 * Each row holds its name, absolute location, folder flag and modification time, fixed at
 * construction, plus a mark flag that setMarked can change; lists of rows are ordered through
 * compareTo.
 */
package com.velvovan.custom.filepicker.model;

/**
 * One row of the file picker: a file or a folder. Folders sort before files, then by name.
 */
public class FileListItem implements Comparable<FileListItem> {
    private String filename;
    private String location;
    private boolean directory;
    private long time;
    private boolean marked;

    public FileListItem(String filename, String location, boolean directory, long time) {
        this.filename = filename;
        this.location = location;
        this.directory = directory;
        this.time = time;
    }

    public String getFilename() {
        return filename;
    }

    public String getLocation() {
        return location;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getTime() {
        return time;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    @Override
    public int compareTo(FileListItem other) {
        if (directory != other.directory) {
            return directory ? -1 : 1;
        }
        // compareToIgnoreCase puts "apple" before "Banana" and returns 0 for names that differ
        // only in case, such as "A.svg" and "a.svg".
        return filename.compareToIgnoreCase(other.filename);
    }
}
