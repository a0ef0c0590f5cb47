/*
 * Persists a firmware image as a JPA entity, with its binary content in a large-object column that
 * loads lazily and its size kept in a separate column, so a listing can read id and size without
 * pulling the bytes.
 */
package com.alvavia.mc;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.jboss.seam.annotations.Name;

@Entity
@Name("FirmwareFile")
@Table(name = "FirmwareFile")
public class FirmwareFile implements Serializable {

    @Id
    @GeneratedValue
    @Column(name = "firmware_file_id")
    private Long id;

    private String version;

    /**
     * Set independently of data; nothing here keeps it equal to data.length.
     */
    private long size;

    /**
     * Lazy fetch means the bytes load only when getData is first called on a managed instance.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    private byte[] data;

    public Long getId() {
        return id;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public byte[] getData() {
        return data;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getSize() {
        return size;
    }
}
