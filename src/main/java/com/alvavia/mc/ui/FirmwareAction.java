/*
 * Session-scoped Seam component behind a firmware management page, usable only by logged-in
 * identities, with calls serialized per session by @Synchronized. It holds an uploaded image
 * (bytes, size, name, content type) between requests, checks and parses it with FirmwareImage, and
 * stores it as a FirmwareFile plus a FirmwareFileInfo that references it and records version,
 * flash type, date and uploader. Row selection from the bound RichFaces extended table arrives
 * either as a SimpleSelection or as a string of index ranges. getSelected turns the selection keys
 * into FirmwareFileInfo rows through the table, and remove deletes those rows and reloads the
 * list.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.FirmwareFile;
import com.alvavia.mc.FirmwareFileInfo;
import com.alvavia.mc.User;
import com.alvavia.service.device.FirmwareImage;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.persistence.EntityExistsException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.annotations.datamodel.DataModel;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.log.Log;
import org.richfaces.component.html.HtmlExtendedDataTable;
import org.richfaces.model.selection.SimpleSelection;

import unnamed.Messages;

@Name("firmwareAction")
@Scope(ScopeType.SESSION)
@Synchronized(timeout=15000)
@Restrict("#{identity.loggedIn}")
public class FirmwareAction {
	@In(create=true)
	private EntityManager em;
	
	@Logger Log log;
	
	/**
	 * Upload state filled by the page's setters; upload clears all four fields after each attempt,
	 * except the duplicate-name and duplicate-version returns in the PersistenceException branch,
	 * which leave them held.
	 */
	private byte[] data;
	private SimpleSelection selection;
	private String contentType;
	private String fileName;
	private boolean enabled = false;
	private List<FirmwareFileInfo> selectedFirmwareFileInfo;
	
	public boolean isEnabled() {
		return enabled;
	}

	private int size;
	
	/**
	 * Outjected as a data model and reassigned by remove, but getFirmwareFileInfo ignores this
	 * field and queries the database on every call.
	 */
	@DataModel
	private List<FirmwareFileInfo> firmwareFileInfo;
	/**
	 * Optional in both directions, yet takeSelection dereferences it without a check, so the table
	 * binding must be in context before any selection is resolved.
	 */
	@In(required = false)
	@Out(required = false)
	private HtmlExtendedDataTable extendedTable;
	
	/**
	 * Required, so every method call fails injection unless a User is already in context under
	 * this name.
	 */
	@In(required = true, create = false)
	private User currentuser;
	
	public FirmwareAction(){
		selection = new SimpleSelection();
		selectedFirmwareFileInfo = new ArrayList<FirmwareFileInfo>();
	}
	
	public String getFileName(){
		return fileName;
	}
	
	public byte[] getData(){
		return data;
	}

	public void setFirmwareFileInfo(List<FirmwareFileInfo> firmwareFileInfo) {
		this.firmwareFileInfo = firmwareFileInfo;
	}
	
	public void setContentType(String contentType){
		this.contentType = contentType;
	}
	
	public void setExtendedTable(HtmlExtendedDataTable extendedTable){
		this.extendedTable = extendedTable;
	}
	
	public void setSelectedFirmwareFileInfo(
			List<FirmwareFileInfo> selectedFirmwareFileInfo) {
		this.selectedFirmwareFileInfo = selectedFirmwareFileInfo;
	}
	
	/**
	 * Remove firmwares on EM
	 */
	@Transactional
	public void remove(){
		enabled = false;
		// getSelected first rebuilds the selected list from the current selection keys, so rows
		// chosen on the page since the last call are included.
		for (FirmwareFileInfo info : getSelected()){
			log.info(Messages.get("")+info.getFirmwareFile(),new Object[0]);
			em.remove(info);
		}
		// Flushing before the reload makes the deletes reach the database before the list query
		// runs.
		em.flush();
		firmwareFileInfo = FirmwareFileInfo.getAllFirmwareFileInfo(em);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setSelection(SimpleSelection selection) {
		log.info(Messages.get("")+selection,new Object[0]);
		this.selection = selection;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Refills the same list object in place; setRowKey moves the table's current row to each key,
	 * and keys with no row behind them, such as an index past the last row, are skipped. Returning
	 * null keeps JSF on the current view.
	 */
	public String takeSelection() {
		getSelectedFirmwareFileInfo().clear();
		Iterator keys = this.getSelection().getKeys();
		while (keys.hasNext()) {
			Object key = keys.next();
			extendedTable.setRowKey(key);
			if (extendedTable.isRowAvailable()) {
					getSelectedFirmwareFileInfo().add((FirmwareFileInfo) extendedTable.getRowData());
			}
		}

		return null;
	}

	public List<FirmwareFileInfo> getFirmwareFileInfo() {
		
		
		return FirmwareFileInfo.getAllFirmwareFileInfo(em);
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public HtmlExtendedDataTable getExtendedTable() {
		return extendedTable;
	}

	public List<FirmwareFileInfo> getSelectedFirmwareFileInfo() {
		return selectedFirmwareFileInfo;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * Each comma-separated entry of the form start-end adds every index from start to end
	 * inclusive. If Messages.get returns these keys unchanged, "0-2,5-5" yields keys 0, 1, 2, 5;
	 * an entry like "7" adds nothing, start above end adds nothing, and digits too long for an int
	 * throw NumberFormatException. A null argument leaves the old selection in place.
	 */
	public void setExtendedDataTableSelection(String rows) {
		log.info(Messages.get(""),new Object[] {rows});
		if (rows == null) return;

		String[] rowRanges = rows.split(Messages.get(","));

		SimpleSelection newSelection = new SimpleSelection();

		for (String range : rowRanges) {
			Pattern p = Pattern.compile(Messages.get("(\\d+)-(\\d+)"));
			Matcher m = p.matcher(range);
			if (m.find()) {
				int start = Integer.parseInt(m.group(1));
				int end = Integer.parseInt(m.group(2));
				int index = start;
				while (index <= end) {
					newSelection.addKey(index);
					index++;
				}
			}
		}
		selection = newSelection;
	}

	public SimpleSelection getSelection() {
		log.info(Messages.get("")+selection,new Object[0]);
		return selection;
	}

	public int getSize() {
		return size;
	}

	public List<FirmwareFileInfo> getSelected() {
		takeSelection();
		return getSelectedFirmwareFileInfo();
	}
	
	@In
	private FacesMessages facesMessages;
	
	/**
	 * Add firmwares to EM
	 */
	@Transactional
	public void upload() {
    	// The header check runs before parsing; on failure an error is queued and the held upload
    	// is cleared so the next attempt starts empty.
    	if (!FirmwareImage.isValidHeader(data, size)) {
    		facesMessages.add(FacesMessage.SEVERITY_ERROR, Messages.get(""), null);
			fileName = "";
			data = null;
			size = 0;
			contentType = null;
			return;
    	}
    	FirmwareImage fi;
    	try {
			// The ParseException message becomes the detail text of the error shown to the user.
			fi = FirmwareImage.parse(data);
		} catch (ParseException e) {
    		facesMessages.add(FacesMessage.SEVERITY_ERROR, Messages.get(""), e.getMessage());
			fileName = "";
			data = null;
			size = 0;
			contentType = null;
			return;
		}
    	
    	
    	FirmwareFile firmwareFile = new FirmwareFile();
    	firmwareFile.setData(data);
    	firmwareFile.setSize(size);
    	// The file row is persisted and flushed first so the info entity below can point at a
    	// stored FirmwareFile.
    	em.persist(firmwareFile);
    	em.flush();
    	
    	FirmwareFileInfo firmwareFileInfo = new FirmwareFileInfo();
    	firmwareFileInfo.setFirmwareFile(firmwareFile);
    	firmwareFileInfo.setContentType(contentType);
    	firmwareFileInfo.setFileName(fileName);
    	firmwareFileInfo.setVersion(fi.version);
    	firmwareFileInfo.setFlashType(fi.flashType);
    	firmwareFileInfo.setUploadDate(new Date());
		firmwareFileInfo.setUploader(currentuser);
    	try {
			em.persist(firmwareFileInfo);
			em.flush();
		} catch (EntityExistsException e) {
			facesMessages.add(FacesMessage.SEVERITY_ERROR, Messages.get(""), null);
			em.remove(firmwareFile);
		} catch (PersistenceException e) {
			// clear detaches every managed entity before the lookup. Each existing entry is
			// checked for the same file name, then the same version, and the first hit decides the
			// message; with no hit the raw exception text is shown.
			em.clear();
			List<FirmwareFileInfo> list = FirmwareFileInfo.getAllFirmwareFileInfo(em);
			Iterator<FirmwareFileInfo> iterator = list.iterator();
	   	   	while (iterator.hasNext()) {
	   	   			FirmwareFileInfo another = iterator.next();
	   	   			if (another.getFileName().equals(fileName)) {
	   	   				facesMessages.add(FacesMessage.SEVERITY_ERROR, Messages.get(""), null);
	   	   				return;
	   	   			} else if (another.getVersion().equals(firmwareFileInfo.getVersion())) {
	   	   				facesMessages.add(FacesMessage.SEVERITY_ERROR, Messages.get(""), firmwareFileInfo.getVersion(), another.getFileName());
	   	   				return;
	   	   			}
	   	   		}
	   	   	facesMessages.add(FacesMessage.SEVERITY_ERROR, Messages.get(""), e.getMessage());
		}
    	
		fileName = "";
		data = null;
		size = 0;
		contentType = null;
	
    }
}
