/*
 * Feeds a list view with one flat, mixed list in which car rows and driver rows share a single row
 * layout. getView picks a populate method by item type. Each populate method resets every view it
 * touches, because a recycled row may have shown the other type. Cars own their drivers by plate:
 * addCar appends a car followed by its drivers, and deleteItem removes a car together with every
 * driver whose plate matches. All buttons share one click listener, and each button's tag holds
 * its row position.
 */
package com.evlavo.mercedesbenskey.uiutils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlavo.mercedesbenskey.R;
import com.evlavo.mercedesbenskey.interfaces.CarsDriversListItem;
import com.evlavo.mercedesbenskey.storageutils.CarData;
import com.evlavo.mercedesbenskey.storageutils.DriverData;
import com.evlavo.mercedesbenskey.storageutils.LocalStorage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CarsDriversListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Row background colours and the driver icon margin are resolved once in the constructor
     * instead of on each getView call.
     */
    private int mCarBackground;
    private int mDriverBakgorund;
    /**
     * Cars and drivers in display order; a car's drivers follow it directly when they are added
     * through addCar.
     */
    private ArrayList<CarsDriversListItem> mItems;
    /**
     * Held weakly so the adapter doesn't keep the click listener alive; each populate call reads
     * it again with get().
     */
    private WeakReference<View.OnClickListener> mListner;
    private int DRVIER_ICON_RIGHT_MARGIN;
    private CarData curCarData;

    public CarsDriversListAdapter(Context context, View.OnClickListener listner) {
        mItems = new ArrayList<CarsDriversListItem>();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCarBackground = context.getResources().getColor(R.color.car_list_item_background);
        mDriverBakgorund = context.getResources().getColor(R.color.transparent_background);
        DRVIER_ICON_RIGHT_MARGIN = (int) context.getResources().getDimension(R.dimen.driver_car_list_horizontal_margin_driver);

        mListner = new WeakReference<>(listner);
        LocalStorage localStorage = LocalStorage.getInstace(context);
        curCarData = localStorage.loadCar(localStorage.getCurrentCarPlate());
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the item itself, not from its position in the list.
        return mItems.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.cars_drivers_list_item, parent, false);
        }

        // Add-driver starts hidden and is shown only for a car row whose user is the owner, so
        // driver rows and non-owner car rows never show it.
        int addDriverVisibility = View.GONE;
        switch (mItems.get(position).getType()) {
            case CarsDriversListItem.TYPE_CAR:
                CarData carData = (CarData) mItems.get(position);
                populateCarView(view, position);

                if (carData.getUserType() == CarData.USER_TYPE_OWNER) addDriverVisibility = View.VISIBLE;
                break;

            case CarsDriversListItem.TYPE_DRIVER:
                populateDriverView(view, position);
                break;

            default://empty for lint

        }

        // Visibility is applied after populating, so it overrides whatever state the recycled row
        // still held.
        View addDriver = view.findViewById(R.id.cars_drivers_list_item_add_driver);
        addDriver.setVisibility(addDriverVisibility);
        return view;
    }


    private void populateCarView(View view, int position) {
        //set background
        view.setBackgroundColor(mCarBackground);

        //set edit button
        ImageButton editButton = view.findViewById(R.id.cars_drivers_list_item_edit_button);
        // Driver rows make this button INVISIBLE, so a recycled row has to turn it back on here.
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(mListner.get());
        // The tag carries the row position so the shared listener can tell which row was clicked.
        editButton.setTag(position);

        //set delete button
        ImageButton deleteButton = view.findViewById(R.id.cars_drivers_list_item_delete_button);
        deleteButton.setOnClickListener(mListner.get());
        deleteButton.setTag(position);

        //add driver button
        View addDriver = view.findViewById(R.id.cars_drivers_list_item_add_driver);
        addDriver.setOnClickListener(mListner.get());
        addDriver.setTag(position);

        //set icon
        ImageView icon = view.findViewById(R.id.cars_drivers_list_item_icon);
        icon.setImageResource(R.drawable.car_icon);
        // A recycled driver row indented the icon; car icons have no start margin.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) icon.getLayoutParams();
        params.setMarginStart(0);
        icon.setLayoutParams(params);

        //set text
        String carName = mItems.get(position).getPrimaryString();
        String carNumber = mItems.get(position).getSecondaryString();
        // When the name and the number are the same text, for example both "AB-123", the number
        // line is hidden so the value shows only once.
        if (carName.equals(carNumber) == true) {
            view.findViewById(R.id.cars_drivers_list_item_number_line).setVisibility(View.GONE);
        } else {
            TextView numversLineTV = view.findViewById(R.id.cars_drivers_list_item_number_line);
            numversLineTV.setVisibility(View.VISIBLE);
            numversLineTV.setText(carNumber);
        }

        TextView nameLineTV = view.findViewById(R.id.cars_drivers_list_item_name_line);
        nameLineTV.setText(carName);

    }

    private void populateDriverView(View view, int position) {

        //set background
        view.setBackgroundColor(mDriverBakgorund);

        //set edit button
        ImageButton editButton = view.findViewById(R.id.cars_drivers_list_item_edit_button);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        editButton.setVisibility(View.INVISIBLE);

        //set delete button
        ImageButton deleteButton = view.findViewById(R.id.cars_drivers_list_item_delete_button);
        deleteButton.setOnClickListener(mListner.get());
        deleteButton.setTag(position);

        //set icon
        ImageView icon = view.findViewById(R.id.cars_drivers_list_item_icon);
        icon.setImageResource(R.drawable.driver_icon);

        //displayed that the number is the driver id
        TextView numberLineTV = view.findViewById(R.id.cars_drivers_list_item_number_line);
        // Set visible explicitly because a recycled car row may have hidden this line.
        numberLineTV.setVisibility(View.VISIBLE);
        numberLineTV.setText(mItems.get(position).getSecondaryString());

        //set text
        String driverName = mItems.get(position).getPrimaryString();
        TextView nameLineTV = view.findViewById(R.id.cars_drivers_list_item_name_line);
        nameLineTV.setText(driverName);

        // Indents driver icons relative to car icons; populateCarView sets the start margin back
        // to 0.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((ImageView) view.findViewById(R.id.cars_drivers_list_item_icon)).getLayoutParams();
        params.setMarginStart(DRVIER_ICON_RIGHT_MARGIN);
        ((ImageView) view.findViewById(R.id.cars_drivers_list_item_icon)).setLayoutParams(params);

    }


    public void deleteItem(int position) {

        // Out-of-range positions change nothing, but the list is still told to refresh.
        if ((position >= 0) && (position < mItems.size())) {

            if (mItems.get(position).getType() == CarsDriversListItem.TYPE_CAR) {
                CarData carToDelete = (CarData) mItems.get(position);
                // The scan covers the whole list, so every driver whose plate matches the car's
                // plate is removed, not only the rows after it.
                for (int i = 0; i < mItems.size(); i++) {
                    CarsDriversListItem item = mItems.get(i);
                    if (item.getType() == CarsDriversListItem.TYPE_DRIVER) {
                        DriverData driver = (DriverData) item;
                        if (carToDelete.getPlate().equals(driver.getPlate())) {
                            // After a removal the next item slides into slot i. For example, with
                            // matching drivers at 3 and 4, removing 3 moves the second driver to
                            // 3, and the loop checks index 3 again.
                            mItems.remove(i);
                            i--; //keep position in the current place
                        }
                    }
                }
            }

            // The car itself is removed last, by the position that was passed in.
            mItems.remove(position);
        }
        notifyDataSetChanged();
    }

    /**
     * Drivers are appended right after the car, and only for an owned car with a non-null list; a
     * non-owner car is added alone.
     */
    public void addCar(CarData newCar, ArrayList<DriverData> drivers) {
        mItems.add(newCar);
        if (newCar.getUserType() == CarData.USER_TYPE_OWNER && drivers != null) mItems.addAll(drivers);
        notifyDataSetChanged();
    }
}
