/*
 * Task record copied by id from static parallel arrays, which must be filled before the
 * constructor is used; an id past their length throws. The constructor also builds the display
 * text from a fixed prefix, the label, a '|' separator and the summary.
 */
package unnamed;

public class TaskInfo
{
    public String name;
    private String summary;
    public short rewardId;
    public short amount;
    private String label;
    public String text;
    public static String[] names;
    public static String[] summaries;
    public static short[] levels;
    public static short[] rewardIds;
    public static short[] amounts;
    public static short[] targets;
    public static short[] counts;
    public static String[] labels;

    public TaskInfo(final int taskId)
    {
        this.name = TaskInfo.names[taskId];
        this.summary = TaskInfo.summaries[taskId];
        this.rewardId = TaskInfo.rewardIds[taskId];
        this.amount = TaskInfo.amounts[taskId];
        this.label = TaskInfo.labels[taskId];
        final StringBuffer buf = new StringBuffer();
        buf.append("\u4efb\u52a1\u5b8c\u6210\uff1a");
        buf.append(this.label);
        buf.append("|");
        buf.append(this.summary);
        // Tasks 5, 6 and 13 append a progress counter from script variables 21, 22 and 23 against
        // targets 10, 8 and 10, so task 6 with variable 22 at 3 adds "(3/8)".
        if (taskId == 5 || taskId == 6 || taskId == 13) {
            buf.append("(");
            if (taskId == 5) {
                buf.append(ScriptEngine.variables[21]);
            }
            else if (taskId == 6) {
                buf.append(ScriptEngine.variables[22]);
            }
            else if (taskId == 13) {
                buf.append(ScriptEngine.variables[23]);
            }
            buf.append("/");
            if (taskId == 5) {
                buf.append(10);
            }
            else if (taskId == 6) {
                buf.append(8);
            }
            else if (taskId == 13) {
                buf.append(10);
            }
            buf.append(")");
        }
        this.text = buf.toString();
    }

    public TaskInfo() {
    }

    public static boolean isBeyondIntro(final int val) {
        // True only for values above 2.
        return val > 2;
    }
}
