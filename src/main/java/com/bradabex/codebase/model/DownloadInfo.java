package com.bradabex.codebase.model;

import com.bradabex.codebase.DownloadOperation;

import java.util.Map;

/**
 * A stored or queued download: its id, the Course or Lesson it holds and, while queued, its
 * operation.
 */
public class DownloadInfo {

    protected String id;
    protected BaseModel<?> data;
    protected DownloadOperation operation;

    public void setId(String id) {
        this.id = id;
    }

    public void setData(BaseModel<?> data) {
        this.data = data;
    }

    public BaseModel<?> getData() {
        return data;
    }

    /**
     * "course" or "lesson", from the data's own type field.
     */
    public String getType() {
        return data instanceof Course ? ((Course) data).type : ((Lesson) data).type;
    }

    public DownloadOperation getOperation() {
        return operation;
    }

    public void setOperation(DownloadOperation operation) {
        this.operation = operation;
    }

    public Map<String, Object> getDataMap() {
        return data.toMap();
    }
}
