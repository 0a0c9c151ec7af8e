package com.sytalin.mypoi.data.model;

import com.sytalin.mypoi.service.LoadDataUtil;
import com.sytalin.mypoi.utils.KmzInputStream;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * One downloaded file of a SKU (JSON, filled by Jackson; the bytes arrive as a base64 string).
 * The index is that of the SKU's next file, null after the last one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerFileData {

    private String name;
    private String fileName;
    private Integer index;
    private byte[] data;

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public Integer getIndex() {
        return index;
    }

    public byte[] getData() {
        return data;
    }

    public KmzInputStream getInputStream() throws IOException {
        // The flag is true only for names ending in ".kmz", matched case-sensitively; "a.KMZ"
        // gives false.
        return LoadDataUtil.getInstance().buildKmzInputStream(new ByteArrayInputStream(data), fileName.endsWith(".kmz"));
    }
}
