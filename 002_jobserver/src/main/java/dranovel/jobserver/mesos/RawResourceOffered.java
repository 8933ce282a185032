/*
 * Pairs one job resource request with the Mesos offer chosen for it and stamps the creation time;
 * the task list, task ID and executor ID start as null and are filled in later through their
 * setters.
 */
package dranovel.jobserver.mesos;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.mesos.Protos;

@SuppressWarnings("serial")
public class RawResourceOffered implements Serializable {
    /**
     * No-argument constructor kept private, so outside code must supply a request and an offer.
     */
    private RawResourceOffered() {

    }

    private JobResourceRequest jobResourceRequest = null;
    private Protos.Offer offer = null;

    /**
     * Package-private, unlike the other fields, and null until setTasks is called.
     */
    List<Protos.TaskInfo> tasks = null;

    private Protos.TaskID taskID = null;
    private Protos.ExecutorID executorID = null;

    /**
     * Captured once when the object is built and never changed.
     */
    private Date timeOffered = new Date();

    public RawResourceOffered(JobResourceRequest jobResourceRequest, Protos.Offer offer) {
        this.offer = offer;
        this.jobResourceRequest = jobResourceRequest;
    }

    public List<Protos.TaskInfo> getTasks() {
        return tasks;
    }

    public void setTasks(List<Protos.TaskInfo> tasks) {
        this.tasks = tasks;
    }

    public Protos.Offer getOffer() {
        return offer;
    }

    public JobResourceRequest getJobResourceRequest() {
        return jobResourceRequest;
    }

    public Protos.TaskID getTaskID() {
        return taskID;
    }

    public Protos.ExecutorID getExecutorID() {
        return executorID;
    }

    public void setTaskID(Protos.TaskID taskID) {
        this.taskID = taskID;
    }

    public void setExecutorID(Protos.ExecutorID executorID) {
        this.executorID = executorID;
    }

    public Date getTimeOffered() {
        return timeOffered;
    }
}
