/*
 * Describes a channel group that Gson fills from JSON through the @SerializedName keys, including
 * its name, sort position, owning service and adult and selected flags. COMPARE_BY_ORDER sorts
 * groups by groupOrder, and equality rests on group name and service name.
 */
package com.solrorio.tuner.model;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

public class ChannelGroup {
	/**
	 * Returns the difference of the orders, so orders 2 and 5 give -3 and the group with 2 sorts
	 * first.
	 */
	public static Comparator<ChannelGroup> COMPARE_BY_ORDER = new Comparator<ChannelGroup>() {
		@Override
		public int compare(ChannelGroup one, ChannelGroup other) {
			return one.getGroupOrder() - other.getGroupOrder();
		}
	};
	@SerializedName("isAdult")
	private boolean isAdult = false;
	@SerializedName("isSelected")
	private boolean isSelected = false;
	@SerializedName("groupName")
	private String groupName;

	@SerializedName("groupOrder")
	private int groupOrder;

	/**
	 * The JSON key is capitalized, matching the field name.
	 */
	@SerializedName("ServiceName")
	private String ServiceName;
	@SerializedName("ServiceType")
	private String ServiceType;

	

	
	
	@Override
	public boolean equals(Object o) {
	    if (this == o) return true;
	    // Only exact ChannelGroup classes compare; order, type and flags are ignored.
	    if ((o == null) || (getClass() != o.getClass()))
	    return false;
	 
	    ChannelGroup that = (ChannelGroup) o;
	 
	    // This object's groupName and ServiceName must be non-null, since equals is called on
	    // them.
	    if (!groupName.equals(that.groupName)) return false;
	    return ServiceName.equals(that.ServiceName);
	}
	public String getGroupName() {
		return groupName;
	}

	

	public int getGroupOrder() {
		return groupOrder;
	}

	public String getServiceName() {
		return ServiceName;
	}

	public String getServiceType() {
		return ServiceType;
	}

	public boolean isAdult() {
		return isAdult;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setGroupName(String mName) {
		this.groupName = mName;
	}

	

	public void setGroupOrder(int order) {
		this.groupOrder = order;
	}

	public void setIsAdult(boolean yes) {
		this.isAdult = yes;
	}

	public void setSelected(boolean select) {
		this.isSelected = select;
	}

	public void setServiceName(String mServiceName) {
		this.ServiceName = mServiceName;
	}

	public void setServiceType(String mServiceType) {
		this.ServiceType = mServiceType;
	}

}
