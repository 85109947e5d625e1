/*
 * Shows one purchase button per SKU id, in the order of skuIds, with prices taken from the prices
 * map. Each label is the currency code, the price and a period suffix for three known ids. Rows
 * start with a white background, and updateTheme switches the color and rebinds every row. A tap
 * passes the SKU of the matching SkuDetails to the PurchaseClickListener, if one is set.
 * getItemCount counts map entries while binding indexes skuIds, so every position below the map
 * size needs an id in skuIds that is also a key in prices.
 */
package taltanor.ru.lite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;

import java.util.List;
import java.util.Map;

import limehd.ru.lise.R;

import taltanor.ru.mathlibrary.ThemeManager;

public class PurchaseAdapter extends RecyclerView.Adapter<PurchaseAdapter.PurchaseViewHolder> {

    private Map<String, SkuDetails> prices;
    private List<String> skuIds;
    private LayoutInflater inflater;
    private PurchaseClickListener listener;

    private Context context;
    /**
     * Background color applied to every row in onBindViewHolder. It is replaced only through
     * updateTheme.
     */
    int rowColor;


    public PurchaseAdapter(Context context, Map<String, SkuDetails> prices, List<String> skuIds) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.prices = prices;
        this.skuIds = skuIds;
        rowColor = context.getResources().getColor(R.color.colorWhite);
    }

    public void setOnPurchaseListener(PurchaseClickListener clickListener) {
        this.listener = clickListener;
    }

    /**
     * Themes other than dark and standard leave rowColor unchanged. notifyDataSetChanged rebinds
     * every row so the new color shows at once.
     */
    public void updateTheme(ThemeManager.Theme theme) {
        if (theme == ThemeManager.Theme.dark) {
            rowColor = context.getResources().getColor(R.color.colorWhite);
        } else if(theme == ThemeManager.Theme.standard) {
            rowColor = context.getResources().getColor(R.color.colorLightNight);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.prices.size();
    }

    @Override
    public void onBindViewHolder(PurchaseViewHolder holder, final int position) {

        // Both lookups go from position to skuIds and then to the map, so an id missing from
        // prices leaves get returning null.
        String currency = prices.get(skuIds.get(position)).getPriceCurrencyCode();
        String sku = skuIds.get(position);
        String cost = prices.get(sku).getPrice();
        String addition = "";
        // trim() lets ids with surrounding whitespace still match. Example: "sku_month_lite" gets
        // the label currency + " " + price + " / мес.", and any other id gets no suffix.
        if (sku.trim().equals("sku_half_year_lite")) {
            addition = " / 6 мес.";
        } else if (sku.trim().equals("sku_three_month_lite")) {
            addition = " / 3 мес.";
        } else if (sku.trim().equals("sku_month_lite")) {
            addition = " / мес.";
        }

        // The color is set on every bind, because RecyclerView reuses row views that may carry an
        // older color.
        holder.root.setBackgroundColor(rowColor);
        holder.button.setText(currency + " " + cost + addition);
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // position is fixed at bind time. A click reports getSku() of the SKU bound at that
                    // position.
                    listener.onPurchaseClick(
                            prices.get(skuIds.get(position)).getSku()
                    );
                }
            }
        });
    }

    @Override
    public PurchaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.purchase_item, parent, false);
        return new PurchaseViewHolder(view);
    }

    public class PurchaseViewHolder extends RecyclerView.ViewHolder {
        private Button button;
        private LinearLayout root;

        public PurchaseViewHolder(View itemView) {

            super(itemView);
            button = itemView.findViewById(R.id.purchaseButton);
            root = itemView.findViewById(R.id.purchaseButton_root);
        }
    }

    public interface PurchaseClickListener {
        void onPurchaseClick(String skuId);
    }
}
