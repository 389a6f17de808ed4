package com.nordelor.bluetoothpair.deviceitem;

import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * Section header type of DeviceItem. The list creates no headers, so DeviceItem.getHeader() stays
 * null.
 */
public abstract class DeviceItemHeader extends AbstractHeaderItem<FlexibleViewHolder> {
}
