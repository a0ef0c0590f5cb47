/*
 * Describes a stored firmware image as a JPA entity: file name, version, content type, target
 * flash size, upload time and uploader. The image bytes sit in a separate FirmwareFile row,
 * reached through a lazy one-to-one link, and removing this entity cascades the removal to that
 * row. Two static helpers load either all entries or one entry by id through a given
 * EntityManager; the rest of the class is plain accessors.
 */
package com.alvavia.mc;

import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.validator.NotNull;

/**
 * An uploaded firmware image: its description and its data (FirmwareFile).
 * File name and version are unique.
 */
@Entity
@Table(name = "FirmwareFileInfo")
public class FirmwareFileInfo {

    /** Flash size the image is built for */
    public static enum FlashType {
        /**
         * Stored by name, so constant names must not change once rows exist.
         */
        TYPE_4M, TYPE_8M
    }

    @Id
    @GeneratedValue
    @Column(name = "firmware_file_info_id")
    private Long id;

    @NotNull
    @Column(nullable = false, unique = true)
    private String fileName;

    /**
     * Same rules as fileName: no two images may share a version string.
     */
    @NotNull
    @Column(nullable = false, unique = true)
    private String version;

    private String contentType;

    @Enumerated(EnumType.STRING)
    private FlashType flashType;

    @Temporal(TemporalType.TIMESTAMP)
    private Date uploadDate;

    /**
     * The image data is fetched lazily, so listings that read only the description need not load
     * it; cascade REMOVE deletes the data row together with this one.
     */
    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    @JoinColumn(name = "firmware_file_id")
    private FirmwareFile firmwareFile;

    /**
     * Nullable, so an entry may have no recorded uploader.
     */
    @ManyToOne
    @JoinColumn(name = "user_id", nullable = true)
    private User uploader;

    public FirmwareFileInfo() {}

    /**
     * There is no ORDER BY, so the list comes back in whatever order the database returns.
     */
    public static List<FirmwareFileInfo> getAllFirmwareFileInfo(EntityManager em) {
        return em.createQuery("select f from FirmwareFileInfo f").getResultList();
    }

    /**
     * Returns null when no row has this id.
     */
    public static FirmwareFileInfo getFirmwareFileInfoById(EntityManager em, Long id) {
        return em.find(FirmwareFileInfo.class, id);
    }

    public Long getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public FlashType getFlashType() {
        return flashType;
    }

    public void setFlashType(FlashType flashType) {
        this.flashType = flashType;
    }

    public Date getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(Date uploadDate) {
        this.uploadDate = uploadDate;
    }

    public FirmwareFile getFirmwareFile() {
        return firmwareFile;
    }

    public void setFirmwareFile(FirmwareFile firmwareFile) {
        this.firmwareFile = firmwareFile;
    }

    public User getUploader() {
        return uploader;
    }

    public void setUploader(User uploader) {
        this.uploader = uploader;
    }

    @Override
    public String toString() {
        // Renders as the file name alone, which is null while unset.
        return fileName;
    }
}
