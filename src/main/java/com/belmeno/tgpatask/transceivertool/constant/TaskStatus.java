/*
 * Task lifecycle states with fixed keys 0 to 6; tasks store the integer key, not the enum, in
 * their status field.
 */
package com.belmeno.tgpatask.transceivertool.constant;

public enum TaskStatus {
    TODO(0),
    DOING(1),
    REDO(2),
    DONE(3),
    FAILED(4),
    DISCARD(5),
    UPLOAD(6);

    private final int key;

    TaskStatus(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
