/*
 * Plain holder for one request's settings: action id, an encryption mode byte from Protocol,
 * session and action fields marked for JSON, and optional files to upload with their form key
 * names.
 */
package org.quatetix.micorprovider.web;

import java.io.File;
import java.util.List;

import org.quatetix.library.json.JsonColunm;

public class RequestModel{

    /**
     * JsonColunm gives the JSON key for this field.
     */
    @JsonColunm(name = "sessionId")
    public String sessionId;

    @JsonColunm(name = "action")
    public Integer action;

    public short actionId;
    public byte encryptMode;

    public String jsonKeyName = "json";

    public List<File> uploadFiles;
    public String fileKeyName = "file";
    /**
     * Defaults: the body goes under key json, files under key file, and the upload type is BITMAP
     * unless changed.
     */
    public UploadType uploadType = UploadType.BITMAP;

    public RequestModel(short actionId, byte encryptMode){
        this.actionId = actionId;
        this.encryptMode = encryptMode;
    }

    public static enum UploadType{
        FILE,
        BITMAP
    }
}
