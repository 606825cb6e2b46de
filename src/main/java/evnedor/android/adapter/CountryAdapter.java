/*
 * Binds a list of Country records to a spinner, filling each closed or opened row with the
 * country's flag decoded from bytes, its name and its code. Recycled row views are reused when
 * passed in. getPosition maps a code back to a list index so a caller can preselect a row.
 */
package evnedor.android.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import evnedor.android.lib.R;
import evnedor.android.utils.Country;

import java.util.List;

public class CountryAdapter extends BaseAdapter implements
SpinnerAdapter
{
	private final static String TAG = "CountryAdapter";

	/**
	 * The list is held, not copied, so getCount and getItem always read the caller's current
	 * contents.
	 */
	private final List<Country> data;
	private final Context       context;
	
	public CountryAdapter(Context context, List<Country> data)
	{
		this.context = context;
		this.data = data;
	}
	
	@Override
	public int getCount()
	{
		return data.size();
	}

	@Override
	public Country getItem(int position)
	{
		return data.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
        View view;
        // A null convertView means no recycled row exists, so one is inflated without attaching it
        // to parent; otherwise the recycled row's views are overwritten below.
        if (convertView == null) 
        {	
    	   // Creates a new view from the layout
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.paises_item, parent, false);
        }
        else
        	view = convertView;
        
		Country country = data.get(position);
		
		ImageView iv = view.findViewById(R.id.ivBandeira);
		TextView tv1 = view.findViewById(R.id.tvPaisesItem);
		TextView tv2 = view.findViewById(R.id.tvPaisesItemCd);

		// getBandeira() must return non-null bytes; bytes that do not decode give a null bitmap,
		// which leaves the ImageView empty.
		iv.setImageBitmap(BitmapFactory.decodeByteArray(country.getBandeira(), 0, country.getBandeira().length));
		tv1.setText(country.getNome());
		tv2.setText(country.getCodigo());
		
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) 
	{
        View view;

        if (convertView == null) 
        {	
    	   // Creates a new view from the layout
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 
            view = inflater.inflate(R.layout.paises_item, parent, false);
        }
        else
        	view = convertView;

        // Only drop-down rows get this blue background; the closed spinner row keeps the layout's
        // own.
        view.setBackgroundColor(Color.parseColor("#004899"));

		Country country = data.get(position);
		
		ImageView iv = view.findViewById(R.id.ivBandeira);
		TextView tv1 = view.findViewById(R.id.tvPaisesItem);
		TextView tv2 = view.findViewById(R.id.tvPaisesItemCd);

		iv.setImageBitmap(BitmapFactory.decodeByteArray(country.getBandeira(), 0, country.getBandeira().length));
		tv1.setText(country.getNome());
		tv2.setText(country.getCodigo());

		return view;
	}
	
	/**
	 * Compares pais with each country's getSigla ignoring case, and the first match wins, so "br"
	 * finds a row whose sigla is "BR". A null pais matches nothing and takes the fallback.
	 */
	public int getPosition(final String pais)
	{
		for(int i = 0; i < data.size(); i++)
			if(data.get(i).getSigla().equalsIgnoreCase(pais))
				return i;
		
		Log.e(TAG, "Pais desconhecido: " + pais);

		// Unknown country: fall back to the first entry, if any
		return data.size() > 0 ? 0 : -1;
	}
}
