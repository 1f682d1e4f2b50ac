/*
 * Lays out proxy servers as one flat list with two titled sections: a title row, the normal
 * servers, a second title row, then the VIP servers. getItemViewType, onBindViewHolder and the
 * click handler each map a position to its section by arithmetic on normalServers.size(), so
 * neither list may change size without a notify. Binding picks the country, signal and lock or VIP
 * icons for each server row. A click is checked against the server's isEffect flag and, for VIP
 * rows, the current member's vipType. It then either reaches the ServerClickListener with an index
 * into one list or shows a toast.
 */
package org.dalsaren.laboratoryfree.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.dalsaren.laboratoryfree.LaboratoryApp;
import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.bean.ProxyServerInfo;
import org.dalsaren.laboratoryfree.util.ToastUtil;

public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ServerViewHolder> {
    private List<ProxyServerInfo> normalServers;
    private List<ProxyServerInfo> vipServers;
    private LayoutInflater inflater;
    private Context context;
    private ServerClickListener listener;

    /**
     * The lists are stored as the references passed in and are read again on every count, bind and
     * click.
     */
    public ServerListAdapter(List<ProxyServerInfo> normalServers, List<ProxyServerInfo> vipServers, LayoutInflater inflater, Context context) {
        this.normalServers = normalServers;
        this.vipServers = vipServers;
        this.inflater = inflater;
        this.context = context;
    }

    public void setListener(ServerClickListener listener) {
        this.listener = listener;
    }

    /**
     * Position 0 is type 1 (normal title) and position normalServers.size() + 1 is type 2 (VIP
     * title); every other position is a type 0 server row. With 3 normal and 2 VIP servers,
     * positions 1 to 3 are normal rows, 4 is the VIP title and 5 to 6 are VIP rows.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 1;
        } else if (position == normalServers.size() + 1) {
            return 2;
        }
        return 0;
    }

    @Override
    public ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both title types inflate the same layout; the type only decides which holder field
        // receives the title TextView.
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.activity_service_title_item, parent, false);
            return new ServerViewHolder(view, viewType);
        } else if (viewType == 2) {
            View view = inflater.inflate(R.layout.activity_service_title_item, parent, false);
            return new ServerViewHolder(view, viewType);
        } else {
            View view = inflater.inflate(R.layout.activity_service_item, null);
            return new ServerViewHolder(view, viewType);
        }
    }

    @Override
    public void onBindViewHolder(ServerViewHolder holder, final int position) {
        if (getItemViewType(position) == 1) {
            holder.normalTitleView.setText("普通线路");
        } else if (getItemViewType(position) == 2) {
            holder.vipTitleView.setText("高速线路");
        } else {
            if (position == 0 || position == (normalServers.size() + 1)) {
                return;
            }
            final ProxyServerInfo server;
            // Positions 1 to normalServers.size() are normal rows at index position - 1. Later
            // positions are VIP rows at index position - (size + 2), so position 5 with 3 normal
            // servers gives VIP index 0.
            if (position <= normalServers.size()) {
                server = normalServers.get(position - 1);
                holder.vipIconView.setVisibility(View.GONE);
            } else {
                server = vipServers.get(position - (normalServers.size() + 2));
                holder.vipIconView.setVisibility(View.VISIBLE);
                // Needs login and member info to be present. A VIP row shows the VIP icon only if
                // the server is effective and vipType is 1 or 2; otherwise it shows the lock icon.
                int vipType = LaboratoryApp.getInstance().getLoginInfo().getMemberInfo().getVipType();
                if (!server.isEffect()) {
                    holder.vipIconView.setImageResource(R.drawable.lock_server);
                } else if (vipType == 1 || vipType == 2) {
                    holder.vipIconView.setImageResource(R.drawable.vip_server);
                } else {
                    holder.vipIconView.setImageResource(R.drawable.lock_server);
                }
            }
            holder.countryNameView.setText(server.getCountryName());
            // Code 0 has its own icon, and any code outside 0 to 8 falls to the generic icon.
            switch (server.getCountry()) {
                case 0:
                    holder.countryIconView.setImageResource(R.drawable.country_auto);
                    break;
                case 1:
                    //美国
                    holder.countryIconView.setImageResource(R.drawable.country_us);
                    break;
                case 2:
                    //日本
                    holder.countryIconView.setImageResource(R.drawable.country_jp);
                    break;
                case 3:
                    //中国香港
                    holder.countryIconView.setImageResource(R.drawable.country_zh_hk);
                    break;
                case 4:
                    //新加坡
                    holder.countryIconView.setImageResource(R.drawable.country_sg);
                    break;
                case 5:
                    //加拿大
                    holder.countryIconView.setImageResource(R.drawable.country_ca);
                    break;
                case 6:
                    //韩国
                    holder.countryIconView.setImageResource(R.drawable.country_kr);
                    break;
                case 7:
                    //德国
                    holder.countryIconView.setImageResource(R.drawable.country_de);
                    break;
                case 8:
                    //英国
                    holder.countryIconView.setImageResource(R.drawable.country_gb);
                    break;
                default:
                    holder.countryIconView.setImageResource(R.drawable.country_other);
                    break;
            }
            // Any signal value other than 1, 2 or 3 shows the same image as 4.
            switch (server.getSignal()) {
                case 1:
                    holder.signalIconView.setImageResource(R.drawable.signal_1);
                    break;
                case 2:
                    holder.signalIconView.setImageResource(R.drawable.signal_2);
                    break;
                case 3:
                    holder.signalIconView.setImageResource(R.drawable.signal_3);
                    break;
                case 4:
                    holder.signalIconView.setImageResource(R.drawable.signal_4);
                    break;
                default:
                    holder.signalIconView.setImageResource(R.drawable.signal_4);
                    break;
            }
            // The click uses the position captured at bind time. It reads vipType again when
            // clicked, so the access check follows the current membership even if the row has not
            // been rebound.
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && position != 0 && position != (normalServers.size() + 1)) {
                        if (position <= normalServers.size()) {
                            if (server.isEffect()) {
                                // The second argument tells the listener which list the index
                                // belongs to: 1 for normal, 0 for VIP.
                                listener.onServerClick(position - 1, 1);
                            } else {
                                ToastUtil.showToast("该条线路暂时无法使用");
                            }
                        } else {
                            int vipType = LaboratoryApp.getInstance().getLoginInfo().getMemberInfo().getVipType();
                            if (vipType == 1 || vipType == 2) {
                                if (server.isEffect()) {
                                    // Converts the position back to a VIP-list index: position 6
                                    // with 3 normal servers gives 1.
                                    listener.onServerClick(position - normalServers.size() - 2, 0);
                                } else {
                                    ToastUtil.showToast("该条线路暂时无法使用");
                                }
                            } else {
                                ToastUtil.showToast("普通会员无法连接高速线路");
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Adds two rows for the section titles, so the count is at least 2 even when both lists
        // are empty.
        return normalServers.size() + vipServers.size() + 2;
    }

    /**
     * Only the fields for its own view type are set and the rest stay null. This works because
     * RecyclerView binds a holder only at positions of the type it was created for.
     */
    public class ServerViewHolder extends RecyclerView.ViewHolder {
        public TextView normalTitleView;
        public TextView vipTitleView;
        public RelativeLayout rowLayout;
        public ImageView countryIconView;
        public TextView countryNameView;
        public ImageView signalIconView;
        public ImageView vipIconView;

        public ServerViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == 1) {
                normalTitleView = itemView.findViewById(R.id.server_item_title_tv);
            } else if (viewType == 2) {
                vipTitleView = itemView.findViewById(R.id.server_item_title_tv);
            } else {
                rowLayout = itemView.findViewById(R.id.server_item_rl);
                countryIconView = itemView.findViewById(R.id.server_item_county_iv);
                countryNameView = itemView.findViewById(R.id.server_item_county_name_tv);
                signalIconView = itemView.findViewById(R.id.server_item_signal_iv);
                vipIconView = itemView.findViewById(R.id.server_item_vip_iv);
            }
        }
    }

    public static interface ServerClickListener {
        public void onServerClick(int index, int type);
    }
}
