/*
 * Collects the named parameters for one effect run in parallel lists: string, int and float
 * values, resource paths, and user-photo name/path/mask triples. Each add method appends a name
 * and its value at the same index, so element i of a names array always pairs with element i of
 * the matching values array. addUserPhoto also records an int flag per photo through addIntParam.
 * The array getters are read once the lists are filled, and addResource rewrites .zip paths
 * through ZipUtils before storing them.
 */
package io.zentevan.ipvm;

import com.obvotra.components.utils.Utils;
import com.obvotra.components.utils.ZipUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Each getter builds a new array from the lists in insertion order, so writing into a returned
 * array leaves the stored parameters unchanged.
 */
public class ParamList {
    /**
     * Each typed counter goes up once per add to its lists and matches their size as long as only
     * the add methods change them.
     */
    int string_n = 0;
    List<String> string_varnames = new LinkedList<String>();
    List<String> string_resources = new LinkedList<String>();
    int int_n = 0;
    List<String> int_varnames = new LinkedList<String>();
    List<Integer> int_resources = new LinkedList<Integer>();
    int float_n = 0;
    List<String> float_varnames = new LinkedList<String>();
    List<Float> float_resources = new LinkedList<Float>();

    /**
     * Parallel to res_paths: index i of both lists is one resource.
     */
    List<String> res_varnames = new LinkedList<String>();
    List<String> res_paths = new LinkedList<String>();

    /**
     * Public parallel lists where index i of names, paths and maskpaths describes one photo.
     */
    public List<String> userphoto_names = new LinkedList<String>();
    public List<String> userphoto_paths = new LinkedList<String>();
    public List<String> userphoto_maskpaths = new LinkedList<String>();

    public ParamList() {
    }

    @Override
    public String toString() {
        // Starts from Object.toString, which identifies the instance, then adds one labelled line
        // per list or counter.
        String out = super.toString() + "\n";
        out += "string_n " + string_n + "\n";
        out += "string_varnames " + string_varnames + "\n";
        out += "string_resources " + string_resources + "\n";
        out += "int_n " + int_n + "\n";
        out += "int_varnames " + int_varnames + "\n";
        out += "int_resources " + int_resources + "\n";
        out += "float_n " + float_n + "\n";
        out += "float_varnames " + float_varnames + "\n";
        out += "float_resources " + float_resources + "\n";
        out += "res_varnames " + res_varnames + "\n";
        out += "res_paths " + res_paths + "\n";

        out += "userphoto_names " + userphoto_names + "\n";
        out += "userphoto_paths " + userphoto_paths + "\n";
        out += "userphoto_maskpaths " + userphoto_maskpaths + "\n";
        return out;
    }

    public void addUserPhoto(String name, String path, String maskpath) {
        // A path of exactly "input" or a mask of exactly "mask" is rejected before anything is
        // stored. A null path or mask throws NullPointerException here instead.
        if (path.equals("input") || maskpath.equals("mask")) {
            throw new IllegalArgumentException("Invalid path for " + name
                    + " path " + path + " mask " + maskpath);
        }
        Utils.logDebug("ParamList", "Adding userphoto " + name +
                " path: " + path + " mask: " + maskpath);
        userphoto_names.add(name);
        userphoto_paths.add(path);
        userphoto_maskpaths.add(maskpath);
        // An empty maskpath counts as no mask: a photo "face" with mask "m.png" adds int param
        // faceHasMask = 1, and one with mask "" adds faceHasMask = 0.
        if (!maskpath.equals("")) {
            addIntParam(name + "HasMask", 1);
        }  else {
            addIntParam(name + "HasMask", 0);
        }
    }

    public void addPath(String path) {
        // Only the first path is kept and later calls are ignored. addStringParam routes "path"
        // here, so that name can never appear twice, while other string names may repeat.
        if (!string_varnames.contains("path")) {
            Utils.logDebug("ParamList", "Adding path param path:" + path);
            string_varnames.add("path");
            string_resources.add(path);
            string_n++;
        }
    }

    public void addStringParam(String varname, String value) {
        if (varname.equals("path")) {
            addPath(value);
        } else {
            Utils.logDebug("ParamList", "Adding string param " + varname + ":" + value);
            string_varnames.add(varname);
            string_resources.add(value);
            string_n++;
        }
    }

    public void addIntParam(String varname, int value) {
        Utils.logDebug("ParamList", "Adding int param " + varname + ":" + value);
        int_varnames.add(varname);
        int_resources.add(Integer.valueOf(value));
        int_n++;
    }

    public void addFloatParam(String varname, float value) {
        Utils.logDebug("ParamList", "Adding float param " + varname + ":" + value);
        float_varnames.add(varname);
        float_resources.add(Float.valueOf(value));
        float_n++;
    }

    public void addResource(String varname, String path) {
        Utils.logDebug("ParamList", "Adding res " + varname + ":" + path);
        // For "/data/fx/a.zip" the directory is "/data/fx/", kept with its trailing slash. With no
        // '/', lastIndexOf gives -1, so the directory is "".
        if (path.endsWith(".zip")) {
            String dir = path.substring(0, path.lastIndexOf('/') + 1);
            path = ZipUtils.getUnzippedPath(path, dir);
            Utils.logDebug("ParamList", "new res path " + path);
        }
        res_varnames.add(varname);
        res_paths.add(path);
    }

    public String[] getStringNames() {
        String[] string_var = new String[string_varnames.size()];
        for (int i=0; i<string_varnames.size(); i ++) {
            string_var[i] = string_varnames.get(i);
        }
        return string_var;
    }

    public String[] getStringValues() {
        String[] string_res = new String[string_resources.size()];
        for (int i=0; i<string_resources.size(); i++) {
            string_res[i] = string_resources.get(i);
        }
        return string_res;
    }

    public String[] getIntNames() {
        String[] int_var = new String[int_varnames.size()];
        for (int i=0; i<int_varnames.size(); i++) {
            int_var[i] = int_varnames.get(i);
        }
        return int_var;
    }

    public int[] getIntValues() {
        int[] int_res = new int[int_resources.size()];
        for (int i=0; i<int_resources.size(); i++) {
            // Auto-unboxing is safe for these elements because addIntParam only stores values from
            // Integer.valueOf.
            int_res[i] = int_resources.get(i);
        }
        return int_res;
    }

    public String[] getFloatNames() {
        String[] float_var = new String[float_varnames.size()];
        for (int i=0; i<float_varnames.size(); i++) {
            float_var[i] = float_varnames.get(i);
        }
        return float_var;
    }

    public float[] getFloatValues() {
        float[] float_res = new float[float_resources.size()];
        for (int i=0; i<float_resources.size(); i++) {
            float_res[i] = float_resources.get(i).floatValue();
        }
        return float_res;
    }
}
