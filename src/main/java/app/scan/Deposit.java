/*
 * Pairs a DepositHeader with its list of ScanPage checks. It derives the id, total, count and
 * completeness from them. Two flags, loaded and held, are kept only in memory. Being held makes
 * the deposit uneditable, and a deposit can be submitted only when it is editable and complete.
 */
package app.scan;

import java.util.ArrayList;
import java.util.List;

/**
 * A deposit header with its items (checks), as read from the Deposit and DepositItem tables.
 */
public class Deposit {
    public DepositHeader header;
    public List<ScanPage> items = new ArrayList<>();
    private boolean loaded;
    private boolean held;

    public Deposit(DepositHeader header, List<ScanPage> items) {
        this.header = header;
        // The list passed in replaces the default empty list, so a null argument leaves items
        // null, and isValid then reports false.
        this.items = items;
    }

    public long getId() {
        return header.depositId;
    }

    public void setDepositId(long depositId) {
        header.depositId = depositId;
    }

    public boolean isInitialized() {
        // A header id of 0 means the server has not yet assigned the deposit.
        return getId() > 0;
    }

    public boolean isValid() {
        return header != null && items != null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setHeld(boolean held) {
        this.held = held;
    }

    public ScanPage findItem(long itemId) {
        for (ScanPage item : items) {
            // Items are matched by their timestamp; the first match wins, and null is returned
            // when none matches.
            if (item.getTimestamp() == itemId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Sum of the item amounts.
     */
    public double getAmount() {
        double total = 0;
        for (ScanPage item : items) {
            // Each item's amount is read through getPaperWidth.
            total += item.getPaperWidth();
        }
        return total;
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Every item has both sides captured, an amount and no pending error code.
     */
    public boolean isComplete() {
        // An empty deposit is never complete, so it can never be submitted.
        if (items.isEmpty()) {
            return false;
        }
        for (ScanPage item : items) {
            if (!item.hasSize() || !item.hasOriginalSize() || item.getPaperWidth() <= 0 || item.hasPendingImages()) {
                return false;
            }
        }
        return true;
    }

    public boolean isEditable() {
        return !held;
    }

    public boolean isSubmittable() {
        return isEditable() && isComplete();
    }
}
