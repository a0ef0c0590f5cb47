package com.alvavia.mc.ui;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

import unnamed.Messages;

/**
 * Basic controller for modal dialogs.
 */
@Name("modalDialogController")
@Scope(ScopeType.PAGE)
public class ModalDialogController {
	String viewId = "";
	String openPanelName = null;

	/**
	 * Convenience function to display an OK/Cancel type dialog
	 * 
	 * @param includeViewId view id to include (forms facet.controls element)
	 * @param panelName panel name
	 * @param panelParameters panel parameters
	 * @return true if dialog opened succesfully, false if otherwise
	 */
	public boolean showModalPanel(final String includeViewId, final String panelName, final String panelParameters) {
		ModalDialogBase m = new ModalDialogBase() {
			@Override
			public String getIncludeViewId() { return includeViewId; }
			@Override
			public String getShowModalPanelName() { return panelName; }
			@Override
			public String getShowModalPanelParameters() { return panelParameters == null ? Messages.get("") : panelParameters; }
		};
		
		return showModalPanel (m);
	}

	/**
	 * Function to close an existing panel
	 */
	public void closeModalPanel() {
		DeviceEventSessionListener el = DeviceEventSessionListener.getInstance();
		
		if ( openPanelName != null) {
			openPanelName = null;
		}
		viewId = "";
		el.addReRender(Messages.get(""));
	}
	
	public static ModalDialogController getInstance() {
		return (ModalDialogController) Component.getInstance(ModalDialogController.class, ScopeType.PAGE);
	}

	public interface ModalDialogBase {
		public String getIncludeViewId();
		public String getShowModalPanelName();
		public String getShowModalPanelParameters();
	}

	/**
	 * Open a new modal dialog and prepare Javascript to open it if no error messages are pending.
	 * 
	 * @param m dialog definition
	 * @return true if the dialog is opened
	 */
	public boolean showModalPanel(ModalDialogBase m) {
		DeviceEventSessionListener el = DeviceEventSessionListener.getInstance();
		FacesContext ctx = FacesContext.getCurrentInstance(); 
		String script;

		boolean havePage=false;

		FacesMessage.Severity severity = ctx == null ? null : ctx.getMaximumSeverity();
		if (severity == null || severity.getOrdinal() < FacesMessage.SEVERITY_ERROR.getOrdinal()) {
			viewId = m.getIncludeViewId();
			el.addReRender(Messages.get(""));
			
			script = String.format(Messages.get("Richfaces.showModalPanel('%s', %s);"),
									m.getShowModalPanelName(),
									m.getShowModalPanelParameters());
			havePage=true;
			openPanelName = m.getShowModalPanelName();
			el.addOnCompleteCall(script);
		} 
    	el.addReRender(Messages.get(""));

		return havePage;
	}
	
	public String getCurrentViewId() {
		return viewId;
	}
}
