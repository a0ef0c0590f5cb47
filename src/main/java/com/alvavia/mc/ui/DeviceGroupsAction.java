/*
 * Builds and keeps up to date a tree of device groups for one page. The root holds an All Devices
 * node, one container per auto-grouping (keyed by attribute name) and a watch container of static
 * and criteria groups sorted by name. The tree is built lazily on the first getDeviceGroupsRoot
 * call; the event handlers then change it in place, reconciling grouping containers with fresh
 * service data and adding or dropping group nodes. The selection lives in selectedNode and in each
 * node's selected flag, is saved to UserSettings by name, and is announced through the
 * selectedDeviceGroupChange event. Seam's @Synchronized serializes calls on the component, so the
 * handlers never run concurrently.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.AutoGrouping;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.ui.util.FacesUtils;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.DeviceGroupView;
import com.alvavia.service.device.DeviceChangeSet;
import com.alvavia.service.device.AttributeDescriptor;
import com.alvavia.service.device.DeviceAttributeDef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.faces.FacesException;
import javax.faces.application.FacesMessage;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.ActionEvent;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.core.Events;
import org.jboss.seam.log.Log;
import org.richfaces.component.UITree;
import org.richfaces.component.html.HtmlTree;
import org.richfaces.event.NodeExpandedEvent;
import org.richfaces.event.NodeSelectedEvent;
import org.richfaces.model.TreeNode;
import org.richfaces.model.TreeNodeImpl;

import unnamed.Messages;

/**
 * Controller for the device groups tree.
 */
@Name("deviceGroupsAction")
@Scope(ScopeType.PAGE)
@Synchronized(timeout=15000)
@Restrict("#{identity.loggedIn}")
public class DeviceGroupsAction
{
	/**
	 * Root-level keys: the watch container sits under WATCH_NODE_ID, All Devices under the literal
	 * 2, and NETWORK_NODE_ID is the first Integer key given to group nodes inside any container.
	 */
	private static final int NETWORK_NODE_ID = 1;
	private static final int WATCH_NODE_ID = 3;
	private static final int FIRMWARE_NODE_ID = 4;
	
	/**
	 * Device group comparator based on name.
	 */
	private class DeviceGroupNameComparator implements Comparator<DeviceGroupView> {

		public int compare(DeviceGroupView dg1, DeviceGroupView dg2) {
			return dg1.getName().compareTo(dg2.getName());
		}
		
	}
	
	/**
	 * Data used in the UI component of a DG tree node.
	 *
	 */
	public class NodeData 
	{
		/**
		 * Null for container nodes; device-group nodes carry the service view that the selection
		 * event publishes and that findTreeNodeForGroup matches by id.
		 */
		private DeviceGroupView devGroup;
		private String name;
		/**
		 * Boxed so it can stay null; TreeNodeSorted treats a null order as equal to any other
		 * entry, and the All Devices node never gets one set.
		 */
		private Integer displayOrder;
		
		private static final String CONTAINER_STRING = "container";
		private static final String DEVICE_GROUP_STRING = "devgroup";
		
		// container | devgroup
		private String type;
		
		/**
		 * Mirrors the tree's selection so adviseNodeSelected can report it; setSelectedNode keeps
		 * at most one node flagged.
		 */
		private boolean selected = false;
		private boolean expanded = false;

		public NodeData(String type, String name, DeviceGroupView dg)
		{
			this.type = type;
			this.name = name;
			this.devGroup = dg;
		}
		public DeviceGroupView getDevGroup()
		{
			return devGroup;
		}

		public String getName()
		{
			return name;
		}

		public String getType()
		{
			return type;
		}

		public boolean isSelected()
		{
			return selected;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public void setType(String type)
		{
			this.type = type;
		}

		public void setSelected(boolean selected)
		{
			this.selected = selected;
		}

		public void setDevGroup(DeviceGroupView group)
		{
			this.devGroup = group;
		}
		
		public void setDisplayOrder(int displayOrder)
		{
			this.displayOrder = displayOrder;
		}
		public int getDisplayOrder()
		{
			return displayOrder;
		}

		public boolean isExpanded()
		{
			return expanded;
		}

		public void setExpanded(boolean expanded)
		{
			this.expanded = expanded;
		}
		
	}
	
	/**
	 * Root element of the tree.
	 */
	private TreeNode<NodeData> rootNode = null;

	/**
	 * Selected node in the tree.
	 */
	private TreeNode<NodeData> selectedNode;

	@Logger private static Log log;
	
	boolean initSelected = false;
	/**
	 * Called by the tree for each rendered node. Until one node matches, it restores the saved
	 * selection: the name comes from UserSettings, or "All Devices" when none is saved. The first
	 * node whose name equals it is selected and published, and initSelected stops further
	 * matching. After that, the node's own selected flag decides.
	 */
	public Boolean adviseNodeSelected(UITree tree) 
	{
		TreeNode<NodeData> node = tree.getTreeNode();
		NodeData nodeData = node.getData();
		
		if (!initSelected)
		{						
			if (lastSelectedNodeName == null)
			{
				lastSelectedNodeName = UserSettings.getCurrent().getSelectedDeviceGroup();
				if (lastSelectedNodeName == null)
					lastSelectedNodeName = "All Devices";
			}

			// The match is by display name, so if two nodes share the saved name, the first one
			// rendered wins.
			if (lastSelectedNodeName.equals(nodeData.getName()))
			{
				initSelected = true;
				setSelectedNode(node);
				publishSelectionChanged();
				return Boolean.TRUE;
			}
		}
		return Boolean.valueOf(nodeData.isSelected());
	}

	
	

	public TreeNode<NodeData> getSelectedNode()
	{
		return selectedNode;
	}

	
	public TreeNode<NodeData> getDeviceGroupsRoot()
	{
		// Lazy build: the first request for the root loads the whole tree from the service, and
		// later calls reuse the same instance.
		if (rootNode == null)
			loadDeviceGroupTree();
		return rootNode;
	}

	public void changeExpandListener(NodeExpandedEvent event) {
		HtmlTree tree = (HtmlTree)event.getComponent();
		NodeData data = (NodeData)tree.getRowData();
		// The flag is flipped rather than read from the event, so it stays in step with
		// adviseNodeExpanded only while every expand or collapse passes through here.
		if(data.isExpanded()) 
			data.setExpanded(false);
		else
			data.setExpanded(true);
	}

	/**
	 * Publishes the currently selected group.
	 */
	public void processAction(ActionEvent event) throws AbortProcessingException 
	{
		// Selection itself is set by processSelection; this publishes it, and does nothing until a
		// node has been selected.
		if (selectedNode != null)
			publishSelectionChanged();
	}

	public Boolean adviseNodeExpanded(UITree tree) {
		NodeData nodeData = (NodeData) tree.getTreeNode().getData();
		return Boolean.valueOf(nodeData.isExpanded());	
	}

	/**
	 * Adds one device-group node per view under parentNode, keyed by consecutive Integers starting
	 * at displayOrder, and returns the next free key. For example, three groups from 1 get keys 1,
	 * 2 and 3 and the method returns 4. A null collection adds nothing and returns displayOrder
	 * unchanged.
	 */
	private int addDeviceGroupNodes(TreeNode<NodeData> parentNode, Collection<DeviceGroupView> groups, int displayOrder)
	{
		if (groups != null)
		{
			for (DeviceGroupView dg : groups) 
			{
				// All Devices has its own node at the root, so it is kept out of every container
				// even when a service list includes it.
				if ("All Devices".equals(dg.getName()))
					continue;

				TreeNodeImpl<NodeData> node;
				NodeData data = new NodeData(NodeData.DEVICE_GROUP_STRING, dg.getName(), dg);
				node = new TreeNodeImpl<NodeData>();
				node.setData(data);
				node.setParent(parentNode);
				parentNode.addChild(new Integer(displayOrder++), node);
			}
		}
		return displayOrder;
	}

	private List<AutoGrouping> autoGroupings; 
	DeviceGroupNameComparator groupNameComparator;
	public DeviceGroupsAction()
	{
		super();
		groupNameComparator = new DeviceGroupNameComparator();  
		initSelected = false;
		// Placeholder until loadDeviceGroupTree replaces it with the service's list;
		// onDeviceUpdate can iterate it safely before the tree exists.
		this.autoGroupings = Collections.emptyList(); 
	}

	private void loadDeviceGroupTree() 
	{
		try 
		{
			TreeNodeImpl<NodeData> allDevicesNode;
			// The root is a TreeNodeSorted, so its children come back ordered by displayOrder and
			// then by name, whatever their insertion keys.
			rootNode = new TreeNodeSorted();
			allDevicesNode = new TreeNodeSorted();

			DeviceGroupNameComparator nameComparator = new DeviceGroupNameComparator();
			
			DeviceGroupView dvg = getAllDevicesGroup();
			NodeData data = new NodeData(NodeData.DEVICE_GROUP_STRING, dvg.getName(), dvg);
			allDevicesNode.setData(data);
			allDevicesNode.setParent(rootNode);
			rootNode.addChild(new Integer(2), allDevicesNode);

			// Each auto-grouping adds its own container to rootNode; one whose groups cannot be
			// fetched is logged and skipped, not failing the whole build.
			autoGroupings = ServiceLocator.getDeviceGroupService().findAllAutoGroupings();
				
			for (ListIterator<AutoGrouping> it = autoGroupings.listIterator(); it.hasNext(); ) {
				AutoGrouping autoGrouping = it.next();
				insertAutoGroupingInDeviceGroupTree(autoGrouping);
			}
			
			// combine dynamic and static groups into one list.
			
			TreeNodeImpl<NodeData> watchGroupNode = new TreeNodeImpl<NodeData>();
			// The watch container is forced to display order 0 and starts expanded.
			NodeData watchGroupNodeData = new NodeData(NodeData.CONTAINER_STRING, Messages.get(""), null);
			watchGroupNodeData.setExpanded(true);
			watchGroupNodeData.setDisplayOrder(0);
			
			watchGroupNode.setData(watchGroupNodeData);
			watchGroupNode.setParent(rootNode);
			

			List<DeviceGroupView> customLabels = getStaticDeviceGroups();
			List<DeviceGroupView> criteriaGroups = getDynamicDeviceGroups();
			// Static and criteria groups are merged into the list returned for static groups, then
			// sorted by name, so their keys follow alphabetical order.
			customLabels.addAll(criteriaGroups);
			
			Collections.sort(customLabels, nameComparator);

			addDeviceGroupNodes(watchGroupNode,  customLabels, NETWORK_NODE_ID);
			
			rootNode.addChild(WATCH_NODE_ID, watchGroupNode);
		}
		catch (Exception e) 
		{
			// Any failure during the build, including from the service, surfaces as a
			// FacesException; rootNode may then be left partly built and is not reloaded, because
			// it is no longer null.
			throw new FacesException(e.getMessage(),e);
		}
	}

	/**
	 * Builds one expanded container for an auto-grouping, keyed in rootNode by its attribute name
	 * so that refreshGroupingTree, onAutoGroupUpdate and onAutoGroupRemove can find it again. Its
	 * child groups are sorted by name and keyed from NETWORK_NODE_ID.
	 */
	private void insertAutoGroupingInDeviceGroupTree(AutoGrouping autoGrouping) {
		Integer displayOrder = autoGrouping.getDisplayOrder();
		String label = autoGrouping.getDisplayName();
		String autoGroupingAttributeName = autoGrouping.getAttributeName();
		List<DeviceGroupView> groups = null;
		
		try {
			groups = ServiceLocator.getDeviceGroupService().getAttributeGrouping(autoGroupingAttributeName, null).getGroups();
		}
		catch (Exception ex) {
			// When the groups cannot be fetched, nothing is added to the tree, but
			// onAutoGroupCreate still records the grouping afterwards.
			log.warn(Messages.get(""), ex, autoGroupingAttributeName);
			return;
		} 
		
		TreeNodeImpl<NodeData> autoGroupRootNode = new TreeNodeImpl<NodeData>();
		NodeData autoGroupRootNodeData = new NodeData(NodeData.CONTAINER_STRING, label, null);
		autoGroupRootNodeData.setExpanded(true);
		autoGroupRootNodeData.displayOrder = displayOrder;
		
		autoGroupRootNode.setData(autoGroupRootNodeData);
		autoGroupRootNode.setParent(rootNode);
		
		rootNode.addChild(autoGroupingAttributeName, autoGroupRootNode);
		
		Collections.sort(groups, groupNameComparator);
		addDeviceGroupNodes(autoGroupRootNode, groups, NETWORK_NODE_ID);
	}
	
	private DeviceGroupView getAllDevicesGroup()
	{
		return ServiceLocator.getDeviceGroupService().getAllDevicesGroup();
	}
	
	public List<DeviceGroupView> getStaticDeviceGroups()
	{
		return ServiceLocator.getDeviceGroupService().findStaticGroups();
	}

	public List<DeviceGroupView> getDynamicDeviceGroups()
	{
		return ServiceLocator.getDeviceGroupService().findCriteriaGroups();
	}

	public void deleteSelectedDeviceGroup()
	{
		if (this.selectedNode == null)
		{
			FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, null, Messages.get(""));
			return;
		}
		
		NodeData selectedData = selectedNode.getData();
		// Containers, and any node without a group view, cannot be deleted.
		if (NodeData.DEVICE_GROUP_STRING.equals(selectedData.type) && selectedData.getDevGroup() !=null)
		{			
			// Only groups under the watch group can be deleted
			if (selectedNode.getParent() == rootNode.getChild(WATCH_NODE_ID) && !"In-progress".equals(selectedNode.getData().name))
			{
				ServiceLocator.getDeviceGroupService().deleteGroup(selectedData.getDevGroup());
				// Only the service is told; the tree node stays until onDeviceGroupRemove is
				// called for the group.
				FacesUtils.addMessage(FacesMessage.SEVERITY_INFO, null, Messages.get(""), selectedData.getDevGroup().getName());
			}
			else
			{
				FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, null, Messages.get(""));
			}
		}
		else
		{
			FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, null, Messages.get(""));
		}
	}
	
	public void addGroupToWatchList(DeviceGroupView group)
	{
		// Without the watch container, such as before the tree has loaded, the group is only
		// logged, not added.
		TreeNode<NodeData> watchGroupNode = rootNode.getChild(WATCH_NODE_ID);
		if (watchGroupNode != null)
		{
			// the next key after the watch list's keys (the tree loaded them in sequence, not by group id)
			int displayOrder = NETWORK_NODE_ID;
			// If the container is empty, the key stays at NETWORK_NODE_ID; with keys 1 to 5
			// present, the new node gets 6.
			for (Iterator<Map.Entry<Object, TreeNode<NodeData>>> iter = watchGroupNode.getChildren(); iter.hasNext(); )
				displayOrder = Math.max(displayOrder, ((Integer) iter.next().getKey()).intValue() + 1);
			addDeviceGroupNodes(watchGroupNode, Collections.singletonList(group), displayOrder);
		}
		else
		{
			log.error(Messages.get(""));
		}
	}

	/**
	 * Reconciles one grouping container with the service's current groups, matched by name:
	 * existing nodes get the fresh view, nodes whose group vanished are removed, and new groups
	 * are appended. It returns true only if the container is expanded and it lost or gained a
	 * node. For example, with keys 1, 2 and 3 holding A, B and C and the service returning B, C
	 * and D, A is removed, B and C are updated, and D is added under key 4.
	 */
	private boolean refreshGroupingTree(String attributeKey) {
		// 1. find the container node
		// 2. get the updated group list using attributeKey
		// 3. add to a map and remove nodes which still exist in the map
		// 4. go through all child nodes and update them with the groups coming from 
		//    #2 above. 
		//    - Add nodes which don't exist as children 
		//    - Remove nodes which no longer have a corresponding group in the group collection
		//
		
		boolean rootNodeExpanded = false;
		TreeNode<NodeData> groupingRootNode = rootNode.getChild(attributeKey);
		if (groupingRootNode == null) {
			log.warn(Messages.get(""), attributeKey);
			return rootNodeExpanded;
		}
		
		List<DeviceGroupView> groups = ServiceLocator.getDeviceGroupService().getAttributeGrouping(attributeKey, null).getGroups();
		// Ordered map keyed by name; every name still in it after the loop below is a new group.
		Map<String, DeviceGroupView> updMap = new LinkedHashMap<String, DeviceGroupView>();
		Iterator<DeviceGroupView> updIter;
		for (updIter = groups.iterator(); updIter.hasNext(); ) {
			DeviceGroupView group = updIter.next();
			String groupName = group.getName();
			updMap.put(groupName, group);
		}

		Iterator<Map.Entry<Object, TreeNode<NodeData>>> iter = groupingRootNode.getChildren();
		int maxDisplayOrder = NETWORK_NODE_ID;
		
		while (iter.hasNext()) {
			
			Map.Entry<Object, TreeNode<NodeData>> entry = iter.next();
			// Assumes every child key is an Integer, which holds for the nodes added through
			// addDeviceGroupNodes.
			maxDisplayOrder = Math.max(maxDisplayOrder, ((Integer)entry.getKey()).intValue());
			NodeData nodeData = entry.getValue().getData();
			if (nodeData != null) {
				String groupName = nodeData.getName();
				DeviceGroupView group;
				if ((group = updMap.remove(groupName)) != null) {
					nodeData.setDevGroup(group);
				}
				else {
					// the group no longer exists, so its node is dropped
					rootNodeExpanded = groupingRootNode.getData().isExpanded();
					iter.remove();
				}
			}
		}
		
		// New nodes start after the largest key seen, never reusing a removed node's key.
		maxDisplayOrder++;
		addDeviceGroupNodes(groupingRootNode, updMap.values(), maxDisplayOrder);
		
		// if the updMap is not empty and if the node is expanded 
		// trigger the refresh of the tree
		rootNodeExpanded |= !updMap.isEmpty() && groupingRootNode.getData().isExpanded();
		return rootNodeExpanded;
	}
	
	@Observer(value = DeviceEventListener.onDeviceUpdate, create = false)
	public void onDeviceUpdate(DeviceChangeSet differences, DeviceEventSessionListener listener)
	{
		boolean refreshRootNode = false;
		// a status change triggers a refresh of every grouping
		if (differences.getAttributes().contains(DeviceAttributeDef.mcStatusAttribute))
		{
			for (Iterator<AutoGrouping> it = this.autoGroupings.iterator(); it.hasNext();) {
				AutoGrouping autoGroup = it.next();
				refreshRootNode |= refreshGroupingTree(autoGroup.getAttributeName());
			}
		}
		else {
			
			for (Iterator<AttributeDescriptor> it = differences.getAttributes().iterator(); it.hasNext();)
			{
				AttributeDescriptor attr = it.next();
				// A change to "version" is matched against groupings built on "shortVersion".
				String attributeName = attr.getName().equals("version") ? "shortVersion" : attr.getName();
				
				for (Iterator<AutoGrouping> itg = autoGroupings.iterator(); itg.hasNext();) {
					AutoGrouping autoGrouping = itg.next();
					if (attributeName.equals(autoGrouping.getAttributeName())) {
						refreshRootNode |= refreshGroupingTree(autoGrouping.getAttributeName());
						// Only the first grouping with a matching attribute name is refreshed for
						// each changed attribute.
						break;
					}
				}
			}
		}

		if (refreshRootNode) {
			// The tree region is redrawn only when some refreshed container is expanded and its
			// children changed.
			listener.scheduleAjaxRegionRefresh(DeviceEventListener.REGION_deviceGroupsTree);
		}
	}	

	/**
	 * Swaps in the updated group view on the matching node so later selection events publish
	 * current data. It always returns false.
	 */
	public boolean onDeviceAdd(DeviceGroupView dgs, Device device)
	{
		TreeNode<NodeData> treeNode = findTreeNodeForGroup(rootNode, dgs);
		if (treeNode != null)
		{
			NodeData data = treeNode.getData();
			data.setDevGroup(dgs);
			log.info(Messages.get(""), dgs);
		}
		return false;
	}


	/**
	 * Depth-first search by group id: device-group nodes are compared but not descended into,
	 * container nodes are searched recursively, and the first match in iteration order is
	 * returned. It returns null if no node matches.
	 */
	private TreeNode<NodeData> findTreeNodeForGroup(TreeNode<NodeData> parent, DeviceGroupView dgs)
	{
		for (Iterator<Map.Entry<Object, TreeNode<NodeData>>> iter = parent.getChildren(); iter.hasNext();) 
		{
			Map.Entry<Object, TreeNode<NodeData>> obj = iter.next();
			TreeNode<NodeData> treeNode = obj.getValue();
			if (NodeData.DEVICE_GROUP_STRING.equals(treeNode.getData().type))
			{
				if (treeNode.getData().devGroup.getId().equals(dgs.getId()))
				{
					log.debug(Messages.get(""), dgs);
					return treeNode;
				}
			}
			else
			{
				TreeNode<NodeData> child = findTreeNodeForGroup(treeNode, dgs);
				if (child != null)
					return child;
			}
		}
		
		return null;
	}

	public void onDeviceGroupCreate(DeviceGroupView dgs)
	{
		addGroupToWatchList(dgs);
	}
	
	/**
	 * Same as onDeviceAdd: it refreshes the node's view and always returns false.
	 */
	public boolean onDeviceRemove(DeviceGroupView dgs, Device device)
	{
		TreeNode<NodeData> treeNode = findTreeNodeForGroup(rootNode, dgs);
		if (treeNode != null)
		{
			NodeData data = treeNode.getData();
			data.setDevGroup(dgs);
			log.info(Messages.get(""), dgs);
		}
		return false;
	}
	
	public void onDeviceGroupRemove(DeviceGroupView dgs)
	{
		TreeNode<NodeData> treeNode = findTreeNodeForGroup(rootNode, dgs);
		if (treeNode == null)
			return;

		// Removing the selected group clears the selection and announces it with a null payload.
		if (treeNode == selectedNode)
		{
			selectedNode = null;
			Events.instance().raiseEvent(DeviceEventListener.selectedDeviceGroupChange, (String) null);
		}
		// here we need to remove the node from the tree
		Iterator<Map.Entry<Object, TreeNode<NodeData>>> iter =
				treeNode.getParent().getChildren();
		// The entry is found by identity, since the parent's keys are not known here.
		while (iter.hasNext())
		{
			Map.Entry<Object, TreeNode<NodeData>> obj = iter.next();
			if (obj.getValue() == treeNode)
			{
				iter.remove();
				return;
			}
		}
	}
	
	/**
	 * The tree container is inserted before the grouping is recorded, so later device updates can
	 * refresh it.
	 */
	public void onAutoGroupCreate(AutoGrouping ag)
	{
		insertAutoGroupingInDeviceGroupTree(ag);
		autoGroupings.add(ag);
	}

	public void onAutoGroupRemove(AutoGrouping ag)
	{
		// Removes the container by its attribute-name key, then forgets the grouping so updates no
		// longer try to refresh it.
		rootNode.removeChild(ag.getAttributeName());
		autoGroupings.remove(ag);
	}
	
	public void onAutoGroupUpdate(AutoGrouping ag)
	{
		TreeNode<NodeData> groupingRootNode = rootNode.getChild(ag.getAttributeName());
		if (groupingRootNode == null) {
			log.warn(Messages.get(""), ag.getAttributeName());
			return;
		}
		
		// The new display order moves the container among the root's sorted children the next time
		// they are listed.
		groupingRootNode.getData().displayOrder = ag.getDisplayOrder();
		groupingRootNode.getData().setName(ag.getDisplayName());
	}
	
	/**
	 * Tree node that keeps its own map of children and lists them sorted. Lookups and removals go
	 * by key through the map, while getChildren returns a sorted snapshot.
	 */
	public class TreeNodeSorted extends TreeNodeImpl<NodeData> {

		private Map<Object, TreeNode<NodeData>> childrenMap = new LinkedHashMap<Object, TreeNode<NodeData>>();
		private Comparator<Map.Entry<Object, TreeNode<NodeData>>> comparator = 
			new Comparator<Map.Entry<Object, TreeNode<NodeData>>>() {
				public int compare(Map.Entry<Object, TreeNode<NodeData>> o1, Map.Entry<Object, TreeNode<NodeData>> o2) 
				{
					NodeData data1 = o1.getValue().getData();
					NodeData data2 = o2.getValue().getData();
					// A null display order on either side compares as equal; otherwise it orders
					// by display order, then by name.
					if (data1.displayOrder == null || data2.displayOrder == null) 
						return 0;
					
					int cmp = data1.displayOrder.compareTo(data2.displayOrder);
					if (cmp == 0 ) {
						cmp = data1.getName().compareTo(data2.getName());
					}
					
					return cmp;
				}
		};

		public TreeNodeSorted(Comparator<Map.Entry<Object, TreeNode<NodeData>>> comparator)
		{
			super();
			this.comparator = comparator;
			
		}

		public TreeNodeSorted() 
		{
			super();
		}

		@Override
		public Iterator<Map.Entry<Object, TreeNode<NodeData>>> getChildren() 
		{
			// The list is a copy, so iterating it never exposes or changes the map's order.
			List<Map.Entry<Object, TreeNode<NodeData>>> list = new ArrayList<Map.Entry<Object, TreeNode<NodeData>>>(childrenMap.entrySet());
			Collections.sort(list, comparator);
			return list.iterator();
		}

		@Override
		public TreeNode<NodeData> getChild(Object identifier) 
		{
			return childrenMap.get(identifier);
		}

		@Override
		public boolean isLeaf() 
		{
			return childrenMap.isEmpty();
		}

		@Override
		public void addChild(Object identifier, TreeNode<NodeData> child) 
		{
			// Re-parents the child here so that getParent comparisons, such as in
			// deleteSelectedDeviceGroup, see this node.
			child.setParent(this);
			childrenMap.put(identifier, child);
		}

		@Override
		public void removeChild(Object identifier) 
		{
			TreeNode<NodeData> removedNode = childrenMap.remove(identifier);
			if (removedNode != null) 
			{
				removedNode.setParent(null);
			}
		}
	}
	
	public void processSelection(NodeSelectedEvent event)
	{
		HtmlTree tree = (HtmlTree)event.getComponent();
		Object currentSelectionKey = tree.getRowKey();
		TreeNode<NodeData> selectedNode = tree.getModelTreeNode(currentSelectionKey);
		NodeData selectedNodeData = selectedNode.getData();
		
		// Only device-group nodes become the selection; publishing is left to processAction. A
		// click on a container instead expands it if it has children and is collapsed, and
		// collapses it otherwise.
		if(!NodeData.CONTAINER_STRING.equals(selectedNodeData.getType())) 
		{
			setSelectedNode(selectedNode);
		}
		else
		{
			if (!tree.isLeaf() && !tree.isExpanded())
				selectedNodeData.setExpanded(true);
			else
				selectedNodeData.setExpanded(false);
		}
	}
	
	private String lastSelectedNodeName = null;
	/**
	 * Moves the selected flag from the previous node to the new one and saves the name, so
	 * adviseNodeSelected can restore it on a later page.
	 */
	private void setSelectedNode(TreeNode<NodeData> node) {
		if (selectedNode != null) {
			NodeData nodeData = selectedNode.getData();
			nodeData.setSelected(false);
		}
		
		NodeData selectedNodeData = node.getData();
		selectedNodeData.setSelected(true);
		this.selectedNode = node;
		
		UserSettings.getCurrent().setSelectedDeviceGroup(selectedNodeData.getName());
	}
	
	private void publishSelectionChanged()
	{
		// Needs a non-null selectedNode. Containers carry no group view, so selecting one raises
		// no event.
		NodeData selectedNodeData = selectedNode.getData();
		DeviceGroupView dgv = selectedNodeData.getDevGroup();
		if (dgv != null) 
			Events.instance().raiseEvent(DeviceEventListener.selectedDeviceGroupChange, dgv);
	}


}
