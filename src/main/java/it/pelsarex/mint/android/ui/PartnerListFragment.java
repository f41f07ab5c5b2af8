/*
 * Lists the partners held by the App's partners manager, with the PROV40 partner pinned first and
 * the rest sorted by name. Each row shows contact details and offers three actions: the partner's
 * website, PartnerMapActivity and PartnerDetailActivity, the last two reached by passing the
 * partner's tag. onCreate builds the adapter once. onViewCreated styles the list, sets the action
 * bar, and briefly creates a MapView on a background thread. The adapter reads mLabrPartner, which
 * onCreate sets, to decide whether to show the learn-more button.
 */
package it.pelsarex.mint.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;

import it.pelsarex.mint.android.R;
import it.pelsarex.sst.android.App;
import it.pelsarex.sst.android.ui.PartnerMapActivity;
import it.pelsarex.sst.android.util.Comparators;
import it.pelsarex.sst.model.WSPartner;

import java.util.List;
import java.util.Locale;

/**
 * Fragment that displays a list of partners
 */
public class PartnerListFragment extends ListFragment {

    /**
     * Both are looked up once in onCreate: the province partner is pinned to the top of the list,
     * and the LABR partner's tag is checked in getView.
     */
    WSPartner mProvincePartner;
    WSPartner mLabrPartner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProvincePartner = ((App) getActivity().getApplication()).getPartnersManager()
                .findPartnerByTag("PROV40");
        mLabrPartner = ((App) getActivity().getApplication()).getPartnersManager()
                .findPartnerByTag("LABR");

        PartnerListAdapter mPartnerListAdapter = new PartnerListAdapter(getActivity());

        List<WSPartner> partnerList = ((App) getActivity().getApplication())
                .getPartnersManager().getPartners();
        for (WSPartner wsPartner : partnerList) {
            // The province partner is matched by name, so any partner with that name is left out
            // here and only the looked-up instance is inserted later.
            if (!wsPartner.name.equals(mProvincePartner.name)) {
                mPartnerListAdapter.add(wsPartner);
            }
        }

        // Sorting happens before the insert so that the pinned entry is not moved; for example,
        // filtered [B, A] sorts to [A, B] and becomes [Province, A, B].
        mPartnerListAdapter.sort(Comparators.getPartnerNameComparator());
        mPartnerListAdapter.insert(mProvincePartner,0);
        setListAdapter(mPartnerListAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(Color.WHITE);

        Drawable divider = getActivity().getResources().getDrawable(R.drawable.list_item_divider);
        getListView().setDivider(divider);
        getListView().setDividerHeight((int)getResources()
                .getDimension(R.dimen.divider_thickness_slim));
        // A cache color hint that matches the white background avoids dark flashes while the list
        // scrolls.
        getListView().setCacheColorHint(Color.WHITE);

        ActionBarActivity parentActivity = (ActionBarActivity) getActivity();
        ActionBar actionBar = parentActivity.getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        parentActivity.getSupportActionBar().setTitle(R.string.title_partner_list);

        // Preload the map view in the background
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the application context on a non-UI thread; every exception, including
                    // one raised if getActivity() is null after a detach, is ignored, so a failed
                    // warm-up never affects the list.
                    MapView mv = new MapView(getActivity().getApplicationContext());
                    // The MapView is never attached to the screen and is torn down right after
                    // creation; it is given no saved state.
                    mv.onCreate(null);
                    mv.onPause();
                    mv.onDestroy();
                } catch (Exception ignored) {}
            }
        }).start();

    }

    public class PartnerListAdapter extends ArrayAdapter<WSPartner> {

        public PartnerListAdapter(Context context) {
            // Resource 0 is passed because getView inflates its own row layout instead of using
            // ArrayAdapter's default view.
            super(context, 0);
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every field and listener below is set on each call; a
            // field left unset would keep the previous partner's value.
            if (convertView == null) {
                // A null parent means the row root's layout params from XML are ignored, which is
                // what the lint suppression above refers to.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_partner, null);
            }

            final WSPartner partner = getItem(position);

            ((TextView) convertView.findViewById(R.id.partner_name)).setText(partner.name);
            ((TextView) convertView.findViewById(R.id.partner_address)).setText(partner.address);

            TextView phoneTextView = (TextView) convertView.findViewById(R.id.partner_phone);
            if (!TextUtils.isEmpty(partner.phone)) {
                // For example, phone "123" shows as "T: 123"; the empty branch clears text that a
                // recycled row may still hold.
                phoneTextView.setText("T: " + partner.phone);
            }
            else {
                phoneTextView.setText("");
            }

            TextView faxTextView = (TextView) convertView.findViewById(R.id.partner_fax);
            if (!TextUtils.isEmpty(partner.fax)) {
                faxTextView.setText("F: " + partner.fax);
            }
            else {
                faxTextView.setText("");
            }

            ImageView partnerImageView = (ImageView) convertView.findViewById(R.id.partner_image);
            partnerImageView.setImageResource(partner.imageId);
            // Listeners are replaced on each call so they capture the final partner of this
            // position, not the partner of a recycled row.
            partnerImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A partner without a website makes the image tap do nothing.
                    if (!TextUtils.isEmpty(partner.website)) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(partner.website)));
                    }
                }
            });

            convertView.findViewById(R.id.partner_map_icon)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(getActivity(), PartnerMapActivity.class);
                            // PartnerMapActivity receives only the tag and must look the partner
                            // up again itself.
                            i.putExtra(PartnerMapActivity.EXTRA_PARTNER_TAG, partner.tag);
                            startActivity(i);

                        }
                    });

            Button learnMoreButton =
                    (Button) convertView.findViewById(R.id.partner_learn_more);
            learnMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(getActivity(), PartnerDetailActivity.class);
                    i.putExtra(PartnerDetailActivity.EXTRA_PARTNER_TAG, partner.tag);
                    startActivity(i);
                }
            });

            // Hide the learn-more button for the LABR partner unless the locale is German
            Locale language = getResources().getConfiguration().locale;
            Locale germany = Locale.GERMANY;
            // Locale.equals needs both language and country to match, so the button shows only for
            // de_DE; under de_AT or it_IT the LABR row hides it.
            if (partner.tag.equals(mLabrPartner.tag) && !language.equals(germany)) {
                learnMoreButton.setVisibility(View.GONE);
            }
            else {
                // The explicit VISIBLE resets a recycled row that was hidden while it showed the
                // LABR partner.
                learnMoreButton.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

    }


}
