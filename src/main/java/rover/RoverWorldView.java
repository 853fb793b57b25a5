/*
 * Shows a Grid in a Swing frame and keeps it current while the model changes it. The grid panel's
 * paintComponent calls paintGrid, which paints in three layers: the translucent scan-region tint,
 * then each cell's obstacle, base, gold, diamonds and agent, then the grid lines on top. The
 * message setters hand their text to the event dispatch thread with invokeLater, so other threads
 * can call them. refresh only asks Swing to repaint, and the grid is read when that paint runs.
 * Closing the window tells RoverWorldModel through removeView.
 */
package rover;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import rover.base.Grid;
import rover.base.Map.GridItem;

/**
 * The simulation's window: the grid cell by cell, the general message beside it and, once the
 * scenario has ended, the reason below it. Closing the window stops the model drawing to it.
 */
public class RoverWorldView extends JFrame {
    /**
     * Sets only the panel's preferred size. When painting, paintGrid works out the cell size from
     * the panel's actual size.
     */
    private static final int CELL_SIZE = 48;
    /**
     * Indexed by the agent's group with floorMod, so group 5 wraps back to red and group -1 gets
     * the last colour.
     */
    private static final Color[] GROUP_COLOURS = { Color.RED, Color.BLUE, Color.MAGENTA, Color.GREEN.darker(),
            Color.ORANGE.darker() };

    private final Grid grid;
    private final GridAnnotator annotator;
    private final JPanel gridPanel;
    private final JTextArea generalMessage = new JTextArea(20, 24);
    private final JLabel endMessage = new JLabel(" ");

    public RoverWorldView(Grid grid, String scenarioId, boolean fullScreen, GridAnnotator annotator) {
        super("Rover World - Scenario " + scenarioId);
        this.grid = grid;
        this.annotator = annotator;
        gridPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                paintGrid(g, getWidth(), getHeight());
            }
        };
        gridPanel.setBackground(Color.WHITE);
        // For example, a 10 x 10 grid asks for 480 x 480 pixels, and pack sizes the frame from
        // this.
        gridPanel.setPreferredSize(new Dimension(grid.getWidth() * CELL_SIZE, grid.getHeight() * CELL_SIZE));
        generalMessage.setEditable(false);
        generalMessage.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        endMessage.setFont(endMessage.getFont().deriveFont(Font.BOLD, 16f));
        endMessage.setForeground(Color.RED);

        add(gridPanel, BorderLayout.CENTER);
        add(new JScrollPane(generalMessage), BorderLayout.EAST);
        add(endMessage, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                RoverWorldModel.removeView();
            }
        });
        // Disposes this frame alone when it closes; it does not exit the JVM.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Runs before maximizing, so the window's normal size comes from the preferred sizes.
        pack();
        if (fullScreen)
            setExtendedState(MAXIMIZED_BOTH);
        setVisible(true);
    }

    public void setGeneralMessage(String message) {
        // The text area changes on the event dispatch thread, so this can be called from any
        // thread.
        SwingUtilities.invokeLater(() -> generalMessage.setText(message));
    }

    public void refresh() {
        // Only schedules a paint; repeated calls before it runs result in a single paint of the
        // grid's state at that time.
        gridPanel.repaint();
    }

    /**
     * Shows that the scenario has ended, and why. It may be called again every cycle.
     */
    public void endSim(String reason) {
        SwingUtilities.invokeLater(() -> endMessage.setText("Scenario ended: " + reason));
    }

    private void paintGrid(Graphics g, int panelWidth, int panelHeight) {
        // Square cells that fit both ways. For example, a 500 x 480 panel on a 10 x 10 grid gives
        // min(50, 48) = 48. The max keeps at least 1 pixel when the panel is smaller than the
        // grid.
        int size = Math.max(1, Math.min(panelWidth / grid.getWidth(), panelHeight / grid.getHeight()));
        // scan regions first, so that the items stay visible over them
        g.setColor(new Color(255, 200, 0, 50));
        // The alpha of 50 lets overlapping regions build up a darker tint.
        for (int x = 0; x < grid.getWidth(); x++) {
            for (int y = 0; y < grid.getHeight(); y++) {
                // A SCAN_REGION's count on a cell is the radius of the region centred there.
                int range = count(GridItem.SCAN_REGION, x, y);
                if (range == 0)
                    continue;
                for (int dx = -range; dx <= range; dx++) {
                    for (int dy = -range; dy <= range; dy++) {
                        // Keeps the offsets inside a disc. For example, range 2 gives 5 + 3 + 3 +
                        // 1 + 1 = 13 cells.
                        if (dx * dx + dy * dy <= range * range) {
                            // A region near an edge continues on the opposite side, in the same
                            // way as the grid's wrapping.
                            int[] cell = grid.getNewLocationWithWrapEnabled(x, y, dx, dy);
                            g.fillRect(cell[0] * size, cell[1] * size, size, size);
                        }
                    }
                }
            }
        }
        for (int x = 0; x < grid.getWidth(); x++) {
            for (int y = 0; y < grid.getHeight(); y++)
                paintCell(g, x, y, x * size, y * size, size);
        }
        g.setColor(Color.LIGHT_GRAY);
        // Uses width + 1 lines so the right and bottom borders are closed as well.
        for (int i = 0; i <= grid.getWidth(); i++)
            g.drawLine(i * size, 0, i * size, grid.getHeight() * size);
        for (int i = 0; i <= grid.getHeight(); i++)
            g.drawLine(0, i * size, grid.getWidth() * size, i * size);
    }

    // the item's count on the cell, 0 when it is not there
    private int count(GridItem item, int x, int y) {
        // Codes and counts come from two separate synchronized calls. The loop reads no further
        // than the shorter array, and it pairs them by position.
        int[] items = grid.getItems(x, y);
        int[] counts = grid.getItemsCount(x, y);
        for (int i = 0; i < Math.min(items.length, counts.length); i++) {
            if (items[i] == item.getCode())
                return counts[i];
        }
        return 0;
    }

    private void paintCell(Graphics g, int x, int y, int left, int top, int size) {
        // For example, size 48 gives half 24, so each item gets a 24-pixel quarter of the cell.
        int half = size / 2;
        if (grid.hasItem(GridItem.OBSTACLE.getCode(), x, y)) {
            g.setColor(Color.DARK_GRAY);
            g.fillRect(left, top, size, size);
        }
        // Painted after the obstacle, so a base hides an obstacle on the same cell.
        if (grid.hasItem(GridItem.BASE.getCode(), x, y)) {
            g.setColor(new Color(150, 200, 255));
            g.fillRect(left, top, size, size);
            g.setColor(Color.BLACK);
            g.drawString("B", left + 2, top + size - 3);
        }
        // gold on the top left, diamonds on the top right, each with its count; agents below
        int gold = count(GridItem.GOLD, x, y);
        if (gold > 0) {
            g.setColor(new Color(230, 180, 0));
            g.fillOval(left + 2, top + 2, half - 4, half - 4);
            g.setColor(Color.BLACK);
            g.drawString("" + gold, left + half / 2 - 3, top + half / 2 + 4);
        }
        int diamonds = count(GridItem.DIAMOND, x, y);
        if (diamonds > 0) {
            // The centre of the top-right quarter. For example, size 48 gives left + 36.
            int cx = left + half + half / 2;
            g.setColor(Color.CYAN);
            g.fillPolygon(new int[] { cx, cx + half / 2 - 2, cx, cx - half / 2 + 2 },
                    new int[] { top + 2, top + half / 2, top + half - 2, top + half / 2 }, 4);
            g.setColor(Color.BLACK);
            g.drawString("" + diamonds, cx - 3, top + half / 2 + 4);
        }
        if (grid.hasItem(GridItem.AGENT.getCode(), x, y)) {
            // The annotator decides the group. Its number is both the index into the colours and
            // the label on the disc.
            int group = annotator.getAgentGroupingFromPosition(x, y);
            g.setColor(GROUP_COLOURS[Math.floorMod(group, GROUP_COLOURS.length)]);
            // Drawn in the bottom half, below the gold and diamonds.
            g.fillOval(left + half / 2, top + half, half - 2, half - 2);
            g.setColor(Color.WHITE);
            g.drawString("" + group, left + half - 3, top + half + half / 2 + 3);
        }
    }
}
