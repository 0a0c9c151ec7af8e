/*
 * Holds two integer tallies, files and points; both are zero after the no-argument constructor,
 * and the setters replace either value without any check.
 */
package com.sytalin.mypoi.data.model;

public class CountInfo {

    protected int files;
    protected int points;

    public CountInfo() {
        this.files = 0;
        this.points = 0;
    }

    public CountInfo(int files, int points) {
        this.files = files;
        this.points = points;
    }

    public int getFiles() {
        return this.files;
    }

    public void setFiles(int files) {
        this.files = files;
    }

    public int getPoints() {
        return this.points;
    }

    public void setPoints(int points) {
        this.points = points;
    }
}
