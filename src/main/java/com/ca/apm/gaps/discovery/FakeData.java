/*
 * Builds fixed sample Container trees for tests. Each container carries an orchestrator label.
 * Monitors hang either on the container or on its process children, which are typed PROCESS and
 * labelled with a runtime and a version. Most child ids are the container id joined to a suffix by
 * ':'. Every child, including monitors attached to a process, records the container id as its
 * parent id.
 */
package com.ca.apm.gaps.discovery;

import com.ca.apm.gaps.api.BasicLabel;
import com.ca.apm.gaps.api.BasicMonitor;
import com.ca.apm.gaps.api.BasicMonitoringTarget;
import com.ca.apm.gaps.api.Container;
import com.ca.apm.gaps.api.MonitoringTarget;

import java.util.Arrays;
import java.util.List;

public class FakeData {

    /**
     * Arrays.asList gives a fixed-size list, so callers can replace elements, but add or remove
     * throws UnsupportedOperationException.
     */
    public List<Container> getContainers(){
        return Arrays.asList(getContainerTarget1(), getContainerTarget2());
    }

    /**
     * The fullest sample has two monitors on the container itself and two process children, of
     * which only the first carries a monitor.
     */
    private Container getContainerTarget1(){
        String id = "container_container1";
        Container target = new Container("container1");
        target.setId(id);
        target.getLabels().add(new BasicLabel("orchestrator", "k8s"));
        // child monitors
        BasicMonitor monitor1 = new BasicMonitor("uma");
        // Ids nest by path: "container_container1" plus ":" plus "monitor_uma" gives
        // "container_container1:monitor_uma".
        monitor1.setId(id+":"+"monitor_uma");
        monitor1.getLabels().add(new BasicLabel("rel", "latest"));
        monitor1.setParentId(id);
        BasicMonitor monitor2 = new BasicMonitor("docker_mon");
        monitor2.setId(id+":"+"monitor_docker_mon");
        monitor2.getLabels().add(new BasicLabel("rel", "1.0"));
        monitor2.setParentId(id);
        target.getMyMonitors().add(monitor1);
        target.getMyMonitors().add(monitor2);

        BasicMonitoringTarget process1 = new BasicMonitoringTarget();
        process1.setId(id+":"+"process_1");
        process1.setName("tixchange");
        process1.setType(MonitoringTarget.MonitoringTargetType.PROCESS);
        process1.getLabels().add(new BasicLabel("runtime", "java"));
        process1.getLabels().add(new BasicLabel("version", "11"));
        process1.setParentId(id);
        // child monitors
        BasicMonitor monitor3 = new BasicMonitor("java_agent");
        // Three levels deep: "container_container1:process_1:monitor_java_agent".
        monitor3.setId(id+":"+"process_1"+":"+"monitor_java_agent");
        monitor3.getLabels().add(new BasicLabel("rel", "99.99.aries_gaps"));
        monitor3.setParentId(id);
        process1.getMyMonitors().add(monitor3);

        BasicMonitoringTarget process2 = new BasicMonitoringTarget();
        process2.setId(id+":"+"process_2");
        process2.setName("firefly");
        process2.setType(MonitoringTarget.MonitoringTargetType.PROCESS);
        process2.getLabels().add(new BasicLabel("runtime", "java"));
        process2.getLabels().add(new BasicLabel("version", "8"));
        process2.setParentId(id);

        target.getChildTargets().add(process1);
        target.getChildTargets().add(process2);
        return target;
    }

    /**
     * A container with only its orchestrator label, and no monitors or child targets.
     */
    private Container getContainerTarget2(){
        Container target = new Container("container2");
        target.setId("container_container2");
        target.getLabels().add(new BasicLabel("orchestrator", "k8s"));

        return target;
    }

    /**
     * One .NET process under a container, with no monitors on either the container or the process.
     */
    public Container createDotNetContainerTargetWithGaps(){
        String id = "container_container03";
        Container target = new Container("container03");
        target.setId(id);
        target.getLabels().add(new BasicLabel("orchestrator", "k8s"));

        BasicMonitoringTarget process1 = new BasicMonitoringTarget();
        process1.setId(id+":"+"process_1");
        process1.setName("petshop");
        process1.setType(MonitoringTarget.MonitoringTargetType.PROCESS);
        process1.getLabels().add(new BasicLabel("runtime", "dotnet"));
        process1.getLabels().add(new BasicLabel("clr-version", "11"));
        process1.setParentId(id);

        target.getChildTargets().add(process1);
        return target;
    }

    /**
     * Same shape as the .NET sample but with a Java process, again with no monitors at any level.
     */
    public Container createJavaContainerTargetWithGaps(){
        String id = "container_container01";
        Container target = new Container("container01");
        target.setId(id);
        target.getLabels().add(new BasicLabel("orchestrator", "k8s"));

        BasicMonitoringTarget process1 = new BasicMonitoringTarget();
        process1.setId(id+":"+"process_1");
        process1.setName("tixchange");
        process1.setType(MonitoringTarget.MonitoringTargetType.PROCESS);
        process1.getLabels().add(new BasicLabel("runtime", "java"));
        // The version label key here is "java version", while getContainerTarget1 uses "version"
        // for the same kind of value.
        process1.getLabels().add(new BasicLabel("java version", "11"));
        process1.setParentId(id);

        target.getChildTargets().add(process1);
        return target;
    }

    /**
     * A Java sample with monitors at both levels: one on the container and two on its process.
     */
    public Container createJavaContainerTargetWithNoGaps(){
        String id = "container_container02";
        Container target = new Container("container02");
        target.setId(id);
        target.getLabels().add(new BasicLabel("orchestrator", "k8s"));
        // child monitors
        BasicMonitor monitor1 = new BasicMonitor("uma");
        // Unlike the other samples, this id and the jmx monitor's id have no container prefix;
        // only the java agent monitor below uses the full path form.
        monitor1.setId("monitor_uma");
        monitor1.getLabels().add(new BasicLabel("rel", "latest"));
        monitor1.setParentId(id);
        target.getMyMonitors().add(monitor1);

        BasicMonitoringTarget process1 = new BasicMonitoringTarget();
        process1.setId(id+":"+"process_1");
        process1.setName("tixchange");
        process1.setType(MonitoringTarget.MonitoringTargetType.PROCESS);
        process1.getLabels().add(new BasicLabel("runtime", "java"));
        process1.getLabels().add(new BasicLabel("java version", "11"));
        process1.setParentId(id);
        // child monitors
        BasicMonitor monitor2 = new BasicMonitor("jmx monitor");
        monitor2.setId("monitor_jmxmonitor");
        monitor2.getLabels().add(new BasicLabel("rel", "99.99.aries_gaps"));
        monitor2.setParentId(id);
        BasicMonitor monitor3 = new BasicMonitor("java agent");
        monitor3.setId(id+":"+"process_1"+":"+"monitor_java_agent");
        monitor3.getLabels().add(new BasicLabel("rel", "99.99.aries_gaps"));
        monitor3.setParentId(id);
        process1.getMyMonitors().add(monitor2);
        process1.getMyMonitors().add(monitor3);

        target.getChildTargets().add(process1);


        return target;
    }


}
