/*
 * Represents one Bluetooth device as a row in a FlexibleAdapter list, grouped under a
 * DeviceItemHeader. Binding reads the device's current bond state to label the main button
 * CONNECT, PAIRING or PAIR, and shows the second (unpair) button only for bonded devices. Clicks
 * re-read the bond state and report the chosen action, with the device, to the Callback. Identity
 * for equals and hashCode is the id string alone. Parceling keeps only name and id, so a restored
 * item has no device, callback or header.
 */
package com.nordelor.bluetoothpair.deviceitem;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nordelor.bluetoothpair.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class DeviceItem extends AbstractFlexibleItem<DeviceItem.MyViewHolder> implements ISectionable<DeviceItem.MyViewHolder, DeviceItemHeader>, Parcelable {
  private String name;
  /**
   * Sole basis for equality and hashing; both dereference it, so it must be non-null.
   */
  private String id;
  private DeviceItemHeader header;
  private BluetoothDevice device;
  private Callback callback;

  public interface Callback {
    public void onButtonAction(BluetoothDevice device, BT_ACTION action);
  }

  public enum BT_ACTION {
    UNPAIR, PAIR, CONNECT
  }

  public DeviceItem(Callback callback, BluetoothDevice device, String name, String id) {
    this.callback = callback;
    this.device = device;
    // A null or empty name is shown as "Device"; the id is stored as given.
    this.name = (name == null || name.isEmpty()) ? "Device" : name;
    this.id = id;
  }

  /**
   * Setter for the related header of this item. This must have same type as Generic Type S.
   *
   * @param header your header Item
   */
  @Override
  public void setHeader(DeviceItemHeader header) {
    this.header = header;
  }

  /**
   * Getter for the related header of this item. This must have same type as Generic Type S.
   *
   * @return the assigned Header for this item or null if no header
   */
  @Override
  public DeviceItemHeader getHeader() {
    return header;
  }

  public BluetoothDevice getDevice() {
    return device;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object inObject) {
    // Items with the same id are equal even when name or device differ, so an item rebuilt for the
    // same id compares equal to the old one.
    if (inObject instanceof DeviceItem) {
      DeviceItem inItem = (DeviceItem) inObject;
      return id.equals(inItem.id);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public int getLayoutRes() {
    return R.layout.device_item;
  }

  @Override
  public MyViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
    return new MyViewHolder(view, adapter);
  }

  @Override
  public void bindViewHolder(FlexibleAdapter adapter, MyViewHolder holder, int position, List payloads) {
    holder.device_name_tv.setText(name);
    holder.device_id_tv.setText(id);

    // Bonded rows show the unpair button and a 200 px right margin to leave room for it; unbonded
    // rows hide it and use 100 px. While bonding, it is hidden too and the holder keeps whatever
    // margin it last had.
    int bond_state = device.getBondState();
    if(bond_state == BluetoothDevice.BOND_BONDED) {
      holder.device_action_b.setText("CONNECT");
      holder.device_action_b2.setVisibility(View.VISIBLE);
      setMargins(holder.text_layout, 0, 0, 200, 0);
    } else if (bond_state == BluetoothDevice.BOND_BONDING) {
      holder.device_action_b.setText("PAIRING");
      holder.device_action_b2.setVisibility(View.GONE);
    } else if (bond_state == BluetoothDevice.BOND_NONE) {
      holder.device_action_b.setText("PAIR");
      holder.device_action_b2.setVisibility(View.GONE);
      setMargins(holder.text_layout, 0, 0, 100, 0);
    }

    holder.device_action_b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The bond state is read again at click time because it can change after binding; a click
        // while BOND_BONDING sends nothing.
        int bond_state = device.getBondState();

        if(bond_state == BluetoothDevice.BOND_BONDED) {
          callback.onButtonAction(device, BT_ACTION.CONNECT);
        } else if (bond_state == BluetoothDevice.BOND_NONE) {
          callback.onButtonAction(device, BT_ACTION.PAIR);
        }
      }
    });

    holder.device_action_b2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The listener is attached on every bind, but the button is only visible, and so
        // clickable, on bonded rows.
        callback.onButtonAction(device, BT_ACTION.UNPAIR);
      }
    });
  }

  /**
   * Applies only when the view's layout params support margins; otherwise the call does nothing.
   * requestLayout makes the new margins take effect.
   */
  public static void setMargins(View view, int left, int top, int right, int bottom) {
    if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
      ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
      p.setMargins(left, top, right, bottom);
      view.requestLayout();
    }
  }

  /**
   * Looks up the row's views once per holder, so each bind only sets text, visibility and
   * listeners.
   */
  public static class MyViewHolder extends FlexibleViewHolder {
    public TextView device_name_tv;
    public TextView device_id_tv;
    public Button device_action_b;
    public Button device_action_b2;
    public View text_layout;

    public MyViewHolder(View view, FlexibleAdapter adapter) {
      super(view, adapter);

      device_name_tv = view.findViewById(R.id.device_name_tv);
      device_id_tv = view.findViewById(R.id.device_id_tv);
      device_action_b = view.findViewById(R.id.device_action_b);
      device_action_b2 = view.findViewById(R.id.device_action_b2);
      text_layout = view.findViewById(R.id.text_layout);
    }
  }

  public DeviceItem(Parcel in) {
    // Reads back the Bundle written by writeToParcel, unpacking it with this class's loader.
    Bundle b=in.readBundle(getClass().getClassLoader());
    name = b.getString("name");
    id = b.getString("id");
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    Bundle b = new Bundle();
    b.putString("name", name);
    b.putString("id", id);
    dest.writeBundle(b);
  }

  @Override
  public int describeContents () {
    return 0;
  }


  /**
   * Used by Android to rebuild items through the parcel constructor and to allocate typed arrays
   * of them.
   */
  public static final Creator CREATOR = new Creator() {
      public DeviceItem createFromParcel(Parcel in) {
          return new DeviceItem(in);
      }

      public DeviceItem[] newArray(int size) {
          return new DeviceItem[size];
      }
  };

}
