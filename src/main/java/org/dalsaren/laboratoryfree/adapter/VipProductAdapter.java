/*
 * Lists VIP products in a RecyclerView and reports a buy-button click as the row's position.
 * addProducts keeps only products with moneyType 0 and appends them. That same list backs every
 * bind and is handed out by getProducts, so a listener can turn a clicked position back into a
 * ProductInfo. Each row's name color and icon come from membership words in the product name. Its
 * price line is a SpannableStringBuilder that enlarges the price numbers and, when the old and
 * current prices differ, strikes through the old one.
 */
package org.dalsaren.laboratoryfree.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.bean.ProductInfo;
import org.dalsaren.laboratoryfree.util.StringUtil;

public class VipProductAdapter extends RecyclerView.Adapter<VipProductAdapter.VipProductViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private List<ProductInfo> products;
    private VipItemClickListener listener;

    public VipProductAdapter(Context context) {
        this.products = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Products with any other moneyType are dropped. Existing entries stay, so repeated calls
     * append.
     */
    public void addProducts(List<ProductInfo> products) {
        for (ProductInfo product : products) {
            if (product.getMoneyType() == 0) {
                this.products.add(product);
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Returns the list the adapter itself binds from, which a click listener can use to look up
     * the product at a clicked position.
     */
    public List<ProductInfo> getProducts() {
        return products;
    }

    @Override
    public VipProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.activity_get_vip_item, parent, false);
        return new VipProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VipProductViewHolder holder, final int position) {
        final ProductInfo product = products.get(position);
        holder.nameView.setText(product.getProductName());
        // The phrases are checked in this order and the first match wins. A name with neither
        // phrase gets the default color and an INVISIBLE icon, which still keeps its space in the
        // row.
        if (product.getProductName().contains("绿金会员")) {
            holder.iconView.setImageResource(R.drawable.diamond_vip);
            holder.nameView.setTextColor(Color.parseColor("#63D1A0"));
            holder.iconView.setVisibility(View.VISIBLE);
        } else if (product.getProductName().contains("黄金会员")) {
            holder.iconView.setImageResource(R.drawable.glod_vip);
            holder.nameView.setTextColor(Color.parseColor("#F3B44F"));
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            holder.nameView.setTextColor(Color.parseColor("#48515E"));
            holder.iconView.setVisibility(View.INVISIBLE);
        }
        holder.desView.setText("特权: " + product.getProductDes());
        String unit;
        if (product.getMoneyType() == 0) {
            unit = "绿叶币";
        } else {
            unit = "美元";
        }
        // Prices are truncated to int for display, but the equality test below compares the
        // original doubles. An old price of 30.5 against a current 30.0 therefore shows both as
        // 30, with the first struck through.
        String oldPrice = "原价:" + (int) product.getProductPrice() + unit;
        String reallyPrice = "现价:" + (int) product.getProductReallyPrice() + unit;
        if (product.getProductPrice() == product.getProductReallyPrice()) {
            SpannableStringBuilder spannable = new SpannableStringBuilder(reallyPrice);
            // Starting at 3 skips the three-character prefix and stopping before the unit enlarges
            // only the number: for 30 with a three-character unit, "现价:30绿叶币" is enlarged from 3
            // to 5.
            spannable.setSpan(new RelativeSizeSpan(1.2f), 3, reallyPrice.length() - unit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.priceView.setText(spannable);
            holder.scaleView.setVisibility(View.GONE);
        } else {
            // The text is the old price, one space, then the current price. With old 50, current
            // 30 and a three-character unit, oldPrice has length 8 and the whole string 17. The
            // strikethrough then covers 0 to 8, and the enlarged spans cover 12 to 14 for 30 and 3
            // to 5 for 50.
            String priceString = oldPrice + " " + reallyPrice;
            SpannableStringBuilder spannable = new SpannableStringBuilder(priceString);
            spannable.setSpan(new StrikethroughSpan(), 0, oldPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Offset 4 skips the separating space and the three-character current-price prefix.
            spannable.setSpan(new RelativeSizeSpan(1.2f), oldPrice.length() + 4,
                    priceString.length() - unit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(1.2f), 3,
                    oldPrice.length() - unit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.priceView.setText(spannable);
            String scale = StringUtil.formatDouble(product.getProductScale()) + "折优惠";
            holder.scaleView.setVisibility(View.VISIBLE);
            holder.scaleView.setText(scale);
        }
        // Products that arrive through addProducts all have moneyType 0, so they take this branch
        // and the first unit above. The other branch is reached only by items placed in the list
        // some other way, such as through getProducts.
        if (product.getMoneyType() == 0) {
            holder.buyButton.setText("兑换");
            holder.buyButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_buy1));
        } else {
            holder.buyButton.setText("购买");
            holder.buyButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_buy2));
        }
        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Passes the position captured at bind time, which is an index into
                    // getProducts().
                    listener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    public void setListener(VipItemClickListener listener) {
        this.listener = listener;
    }

    public static interface VipItemClickListener {
        public void onItemClick(int index);
    }

    public class VipProductViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView desView;
        public ImageView iconView;
        public TextView priceView;
        public TextView scaleView;
        public Button buyButton;

        public VipProductViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.get_vip_item_name_tv);
            desView = itemView.findViewById(R.id.get_vip_item_des_tv);
            iconView = itemView.findViewById(R.id.get_vip_item_image_tv);
            priceView = itemView.findViewById(R.id.get_vip_item_price_tv);
            scaleView = itemView.findViewById(R.id.get_vip_item_scale_tv);
            buyButton = itemView.findViewById(R.id.get_vip_item_buy_btn);
        }
    }
}
