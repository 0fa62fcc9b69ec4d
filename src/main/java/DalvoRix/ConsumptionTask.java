/*
 * Base holder of a plan number and task number, extended by DecoderTask.
 */
package DalvoRix;

public class ConsumptionTask {
    public String planNo;
    public String taskNo;
}
