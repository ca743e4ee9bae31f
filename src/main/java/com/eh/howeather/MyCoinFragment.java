/*
 * Shows the user's coin balance in a custom font and lists the coin packages. The balance is read
 * from shared preferences, and the packages come from a string-array resource. Each package row
 * shows the array entry followed by the package-name string.
 */
package com.eh.howeather;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eh.helper.SharedPref;

public class MyCoinFragment extends Fragment {
	
	private static String USER_ID = null;
	private static final String USER_ID_PREF = "user_id_pref";
	/**
	 * The shared-preference key under which the balance is stored.
	 */
	private static final String MY_MONEY = "coin";
	private String[] coin_package;
	private String package_name = null;
	private Typeface coin_typeface;
	private SharedPref sp;
	public MyCoinFragment(){}

	public static MyCoinFragment newInstance(String user_id, String my_money) {
	    MyCoinFragment f = new MyCoinFragment();

	    Bundle args = new Bundle();
	    args.putString(USER_ID_PREF, user_id);
	    
	    f.setArguments(args);

	    return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.sp=SharedPref.newInstance();
		USER_ID = getArguments() != null? getArguments().getString(USER_ID_PREF):null;
		// Resources are loaded once here. The adapter then reads coin_package and package_name for
		// every row it builds.
		coin_package = getActivity().getResources().getStringArray(R.array.coin_package);
		package_name = getActivity().getResources().getString(R.string.package_name);
		// The asset path, including the space, must match the font file bundled in assets.
		coin_typeface=Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lobster 1.4.ttf");
			
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_my_coin, container, false);
		
		if(getActivity()!=null){
			TextView coin_own = (TextView) v.findViewById(R.id.coin_own);
			String money = sp.getMyPref(getActivity(), MY_MONEY);
			// When no balance is stored, "0" is displayed.
			money=money==null?"0":money;
			coin_own.setText(money);
			coin_own.setTypeface(coin_typeface);
			//list view adapter
			ListView coin_package_list = (ListView) v.findViewById(R.id.coin_package_list);
			CoinPackageAdapter coinPackageAdapter = new CoinPackageAdapter(getActivity(),R.layout.my_coin_row,coin_package);		
			coin_package_list.setAdapter(coinPackageAdapter);
		}
		return v;
	}
	
	/**
	 * Each row joins an entry with package_name: an entry "100" shows as "100 " followed by the
	 * package name.
	 */
	public class CoinPackageAdapter extends ArrayAdapter<String> {
		String[] coin_package;
		int layoutResourceId;

		public CoinPackageAdapter(Context context, int resource,String[] objects) {
			super(context, resource,objects);
			this.layoutResourceId = resource;
			this.coin_package = objects;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row from the constructor's layout each time and fills its
			// coin_package TextView.
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View row = inflater.inflate(layoutResourceId, parent, false);
			TextView text1 = (TextView) row.findViewById(R.id.coin_package);
			text1.setText(coin_package[position]+" "+package_name);
			return row;
		}
	}
}
