package kd.tmc.cdm;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.HostRunner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Runs a job input of src/test/resources/jobs as the start does, and reads the store after it. */
public final class Jobs {
    private Jobs() {
    }

    public static JSONObject input(String name) {
        try (InputStream in = Jobs.class.getResourceAsStream("/jobs/" + name + ".json")) {
            return JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The printed line of each step. */
    public static List<String> run(JSONObject input) {
        List<String> steps = new ArrayList<>();
        for (String line : HostRunner.run(input).split("\n")) {
            if (line.startsWith("step ")) {
                steps.add(line);
            }
        }
        return steps;
    }

    public static List<String> run(String name) {
        return run(input(name));
    }

    public static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** The stored records of an entity whose property equals the value. */
    public static DynamicObject[] find(String entity, String property, Object value) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter(property, "=", value)});
    }
}
