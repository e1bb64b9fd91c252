package com.elnerix.androidfilter.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnerix.androidfilter.R;
import com.elnerix.androidfilter.util.proxy.DNSUDPProxy;
import com.elnerix.androidfilter.util.proxy.QueryLogger;

import java.util.ArrayList;
import java.util.List;

import org.minidns.dnsmessage.DnsMessage;
import org.minidns.dnsmessage.Question;
import org.minidns.record.Data;
import org.minidns.record.Record;

/**
 * The owner needs to call destroy when it is done with the adapter, so the query logger is
 * unregistered from DNSUDPProxy and the view references are released.
 */
public class RealtimeQueryAdapter extends RecyclerView.Adapter<RealtimeQueryAdapter.ViewHolder> {
    private List<QueryItem> items;
    private LayoutInflater layoutInflater;
    private RecyclerView recyclerView;
    private QueryLogger queryLogger = new QueryLogger() {
        @Override
        public void handleDeviceQuestion(final Question query) {
            final RecyclerView recyclerView = RealtimeQueryAdapter.this.recyclerView;
            if (recyclerView == null) // After destroy, recyclerview will be null
                return;

            // Rows are added and notified through post, so the list only changes on the
            // RecyclerView's UI thread, in step with the positions it is told.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (items == null) // After destroy, items will be null
                        return;
                    items.add(new QueryItem("?: " + query.toString(), false));
                    notifyItemRangeInserted(items.size()-1, 1);
                }
            });
        }

        @Override
        public boolean onProxyStopped() {
            return true;
        }

        @Override
        public void handleServerResponse(DnsMessage response) {
            final RecyclerView recyclerView = RealtimeQueryAdapter.this.recyclerView;
            if (recyclerView == null) // After destroy, recyclerview will be null
                return;

            // A null or empty answer list adds nothing and notifies a range of zero items.
            final List<QueryItem> answers = new ArrayList<>();
            final int totalInserted;
            if (response.answerSection != null && response.answerSection.size() != 0) {
                int counter = 0;
                for (Record<? extends Data> r : response.answerSection) {
                    // "!:" marks upstream answers and "?:" marks device questions. One row is
                    // added per answer record.
                    answers.add(new QueryItem("!: " + r.getQuestion().toString() + " --> " + r, true));
                    counter++;
                }

                totalInserted = counter;
            } else {
                totalInserted = 0;
            }

            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (items == null) // After destroy, items will be null
                        return;
                    items.addAll(answers);
                    // The range covers the rows just appended. Example: with 10 items before and 3
                    // answers added, the range starts at 10 with count 3.
                    notifyItemRangeInserted(items.size() - totalInserted, totalInserted);
                }
            });
        }
    };

    /**
     * The logger is registered immediately, so every adapter needs a matching destroy call.
     */
    public RealtimeQueryAdapter(LayoutInflater layoutInflater, RecyclerView recyclerView) {
        this.items = new ArrayList<>();

        this.layoutInflater = layoutInflater;
        this.recyclerView = recyclerView;

        DNSUDPProxy.addQueryLogger(queryLogger);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View r = layoutInflater.inflate(R.layout.row_realtime_query, parent, false);

        return new ViewHolder(r);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.textView.setText(items.get(position).getText());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The logger is unregistered before recyclerView is cleared. A callback already running then
     * returns early through its null check or posts through its own copy of recyclerView, and
     * posted runnables return once items is cleared.
     */
    public void destroy() {
        DNSUDPProxy.removeQueryLogger(queryLogger);
        recyclerView = null;
        queryLogger = null;
        items = null;
        layoutInflater = null;
    }

    private class QueryItem {
        private String text;
        private boolean upstreamResponse;

        QueryItem(String text, boolean upstreamResponse) {
            this.text = text;
            this.upstreamResponse = upstreamResponse;
        }

        public String getText() {
            return text;
        }

        public boolean isUpstreamResponse() {
            return upstreamResponse;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text);
        }
    }
}
